/*
 * Stand-in for the server API's InventoryClickEvent: a left or right click on a raw slot (the open
 * inventory's slots first, the player's own after them).
 */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;
    private final boolean rightClick;

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot, boolean rightClick) {
        super(who, inventory);
        this.rawSlot = rawSlot;
        this.rightClick = rightClick;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public boolean isRightClick() {
        return rightClick;
    }

    public boolean isLeftClick() {
        return !rightClick;
    }
}
