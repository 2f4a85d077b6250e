/*
 * Stand-in for the server API's inventory events: who acts in which open (top) inventory.
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {
    private final HumanEntity who;
    private final Inventory inventory;

    protected InventoryEvent(HumanEntity who, Inventory inventory) {
        this.who = who;
        this.inventory = inventory;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    public Inventory getInventory() {
        return inventory;
    }
}
