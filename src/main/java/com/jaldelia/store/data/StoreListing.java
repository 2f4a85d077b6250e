/*
 * Represents one store entry. Slot, item id, owner, item stack and mode are fixed at construction,
 * while quantity, price and collected count change through setters. Mode.parse turns the stored
 * Mode text into the enum.
 */
package com.jaldelia.store.data;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * 商店中的一件商品（出售或收购条目）。
 */
public class StoreListing {

    public enum Mode {
        SELL,
        BUY;

        /**
         * Anything other than a trimmed, case-insensitive BUY gives SELL: " buy " → BUY; null, "",
         * "sell" or "x" → SELL.
         */
        public static Mode parse(String raw) {
            if (raw == null) {
                return SELL;
            }
            return raw.trim().equalsIgnoreCase("BUY") ? BUY : SELL;
        }
    }

    /**
     * The slot is the listing's top-level key in store.yml and its sort order; loadAll keeps only
     * non-negative slots.
     */
    private final int slot;
    private final String itemId;
    /**
     * Null when the file had no valid player-UUID and the name lookup found nobody.
     */
    private final UUID ownerUuid;
    private final String ownerName;
    private final ItemStack itemStack;
    private final String itemStackName;
    private final Mode mode;

    /**
     * Defaults to 1 when missing or unreadable at load, with no lower bound applied.
     */
    private int quantity;
    /**
     * Loaded rounded and never below 0; a missing or unreadable value gives 0.
     */
    private double credits;
    /**
     * Defaults to 0 when missing or unreadable at load.
     */
    private int collected;

    public StoreListing(int slot, String itemId, UUID ownerUuid, String ownerName, ItemStack itemStack,
                        String itemStackName, Mode mode, int quantity, double credits, int collected) {
        this.slot = slot;
        this.itemId = itemId;
        this.ownerUuid = ownerUuid;
        this.ownerName = ownerName;
        this.itemStack = itemStack;
        this.itemStackName = itemStackName;
        this.mode = mode;
        this.quantity = quantity;
        this.credits = credits;
        this.collected = collected;
    }

    public int getSlot() {
        return slot;
    }

    public String getItemId() {
        return itemId;
    }

    public UUID getOwnerUuid() {
        return ownerUuid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    /** 物品名称；物品数据无法还原时用于匹配材质。 */
    public String getItemStackName() {
        return itemStackName;
    }

    public Mode getMode() {
        return mode;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public double getCredits() {
        return credits;
    }

    public void setCredits(double credits) {
        this.credits = credits;
    }

    public int getCollected() {
        return collected;
    }

    public void setCollected(int collected) {
        this.collected = collected;
    }
}
