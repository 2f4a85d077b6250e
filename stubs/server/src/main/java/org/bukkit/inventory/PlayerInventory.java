/*
 * Stand-in for the server API's PlayerInventory: 36 slots, the hotbar (0-8) holding the main hand.
 */
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory() {
        super(null, 36, null);
    }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("快捷栏格子只能是 0-8：" + slot);
        }
        this.heldItemSlot = slot;
    }

    /** An empty hand holds air. */
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldItemSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }
}
