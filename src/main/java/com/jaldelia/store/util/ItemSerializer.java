/*
 * Converts item stacks to and from Base64 text of their byte serialization, so they can be stored
 * as strings.
 */
package com.jaldelia.store.util;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

public final class ItemSerializer {
    private ItemSerializer() {
    }

    /**
     * 使用 ItemStack.serializeAsBytes / deserializeBytes，并以 Base64 字符串存储；失败时返回空字符串。
     */
    public static String serialize(ItemStack stack) {
        if (stack == null) {
            return "";
        }
        try {
            return Base64.getEncoder().encodeToString(stack.serializeAsBytes());
        } catch (Exception ignored) {
            return "";
        }
    }

    public static ItemStack deserialize(String data) {
        // Null or blank input, invalid Base64 and failed deserialization all return null instead
        // of throwing.
        if (data == null || data.isBlank()) {
            return null;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(data);
            return ItemStack.deserializeBytes(bytes);
        } catch (Exception ignored) {
            return null;
        }
    }
}
