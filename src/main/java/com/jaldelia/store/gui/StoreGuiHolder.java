/*
 * Carries the page a store inventory was opened on, together with the inventory itself, so
 * listeners can recognise store inventories and know which page was clicked.
 */
package com.jaldelia.store.gui;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Marks the store GUI so listeners can recognise plugin-owned inventories.
 */
public class StoreGuiHolder implements InventoryHolder {

    private final int page;
    private Inventory inventory;

    public StoreGuiHolder(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /**
     * Called right after the inventory is created, because the holder has to exist before the
     * inventory can be made.
     */
    public void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }
}
