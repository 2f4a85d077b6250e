/*
 * Stand-in for the server API's ItemMeta: custom name, lore and hidden tooltip of an item.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;

/**
 * A class built with new here; the server API's ItemMeta is an interface obtained from
 * ItemStack.getItemMeta().
 */
public class ItemMeta implements Cloneable {
    private Component customName;
    private List<Component> lore = new ArrayList<>();
    private boolean hideTooltip;

    public Component customName() {
        return customName;
    }

    public void customName(Component customName) {
        this.customName = customName;
    }

    /** Never null; empty when the item has no lore. */
    public List<Component> lore() {
        // Paper's lore() gives null when there is no lore.
        return new ArrayList<>(lore);
    }

    public void lore(List<Component> lore) {
        this.lore = lore == null ? new ArrayList<>() : new ArrayList<>(lore);
    }

    public boolean isHideTooltip() {
        return hideTooltip;
    }

    public void setHideTooltip(boolean hideTooltip) {
        this.hideTooltip = hideTooltip;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = new ArrayList<>(lore);
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && meta.getClass() == getClass() && hideTooltip == meta.hideTooltip
                && Objects.equals(customName, meta.customName) && lore.equals(meta.lore);
    }

    @Override
    public int hashCode() {
        return Objects.hash(customName, lore, hideTooltip);
    }
}
