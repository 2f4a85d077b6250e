/*
 * Delivers an item stack to a player, putting what fits in the inventory and dropping the rest at
 * the player's location.
 */
package com.jaldelia.store.util;

import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class InventoryUtil {
    private InventoryUtil() {
    }

    /**
     * 优先放入背包，放不下的部分掉落在玩家脚下；返回值表示是否全部放入。
     */
    public static boolean giveOrDrop(Player player, ItemStack stack) {
        // Null or air counts as fully delivered.
        if (stack == null || stack.getType().isAir()) {
            return true;
        }
        // addItem receives a clone and returns what did not fit; each leftover is dropped
        // naturally at the player's position.
        Map<Integer, ItemStack> leftover = player.getInventory().addItem(stack.clone());
        if (leftover.isEmpty()) {
            return true;
        }
        Location loc = player.getLocation();
        for (ItemStack item : leftover.values()) {
            player.getWorld().dropItemNaturally(loc, item);
        }
        return false;
    }
}
