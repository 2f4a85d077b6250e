/*
 * Stand-in for the server API's Material: the materials Store names, and a few to trade.
 */
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0),
    WATER(0),
    STONE(64),
    DIAMOND(64),
    EMERALD(64),
    DIAMOND_SWORD(1),
    ENDER_PEARL(16),
    ARROW(64),
    GRAY_STAINED_GLASS_PANE(64),
    PLAYER_HEAD(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Materials with no item form (water) stack to 0. */
    public boolean isItem() {
        return maxStackSize > 0;
    }

    /** Accepts "Diamond Sword", "diamond_sword" and "minecraft:diamond_sword". */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        try {
            return valueOf(key);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
