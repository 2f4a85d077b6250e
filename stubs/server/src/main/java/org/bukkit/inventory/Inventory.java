/*
 * Stand-in for the server API's Inventory: numbered slots of item stacks.
 */
package org.bukkit.inventory;

import java.util.HashMap;

import net.kyori.adventure.text.Component;

/**
 * A concrete class built with new here, whereas in the server API Inventory is an interface whose
 * instances come from the server, for example through Bukkit.createInventory.
 */
public class Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public Component getTitle() {
        return title;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item == null || item.getType().isAir() ? null : item;
    }

    /**
     * Fills similar stacks up to their maximum, then empty slots; returns by argument index what
     * did not fit.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        // Each stack is capped only by its material's maximum; the server API also caps by the
        // inventory's own maximum stack size, 64 by default.
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            ItemStack stack = stacks[i];
            int max = stack.getMaxStackSize();
            int remaining = stack.getAmount();
            for (int pass = 0; pass < 2 && remaining > 0; pass++) {
                for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                    ItemStack current = items[slot];
                    if (pass == 0 && current != null && current.isSimilar(stack) && current.getAmount() < max) {
                        int moved = Math.min(remaining, max - current.getAmount());
                        current.setAmount(current.getAmount() + moved);
                        remaining -= moved;
                    } else if (pass == 1 && current == null) {
                        ItemStack placed = stack.clone();
                        placed.setAmount(Math.min(remaining, max));
                        items[slot] = placed;
                        remaining -= placed.getAmount();
                    }
                }
            }
            if (remaining > 0) {
                ItemStack left = stack.clone();
                left.setAmount(remaining);
                leftover.put(i, left);
            }
        }
        return leftover;
    }

    /** Takes what it finds of each similar stack; returns by argument index what was not found. */
    public HashMap<Integer, ItemStack> removeItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < stacks.length; i++) {
            int remaining = stacks[i].getAmount();
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                ItemStack current = items[slot];
                if (current != null && current.isSimilar(stacks[i])) {
                    int taken = Math.min(remaining, current.getAmount());
                    current.setAmount(current.getAmount() - taken);
                    if (current.getAmount() == 0) {
                        items[slot] = null;
                    }
                    remaining -= taken;
                }
            }
            if (remaining > 0) {
                ItemStack left = stacks[i].clone();
                left.setAmount(remaining);
                leftover.put(i, left);
            }
        }
        return leftover;
    }
}
