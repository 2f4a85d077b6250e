/*
 * Stand-in for the server API's ItemStack: a material, an amount and a meta, with its own byte
 * form (material, amount, name, lore, hidden tooltip).
 */
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Items here hold only a material, an amount and at most one meta.
 */
public class ItemStack implements Cloneable {
    private static final int MAGIC = 0x49544D31;
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();

    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the meta; air has none. */
    public ItemMeta getItemMeta() {
        if (meta != null) {
            return meta.clone();
        }
        if (type.isAir()) {
            return null;
        }
        return type == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /**
     * Always true, and any meta is stored, even a SkullMeta on a material that is not a head; the
     * server API returns false when the meta does not fit the material.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : meta.clone();
        return true;
    }

    /** Same material and meta; the amount does not count. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            copy.meta = meta == null ? null : meta.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Only material, amount, name, lore and the hidden-tooltip flag are written, so other meta
     * such as a head's owning player is lost on a round trip; Paper's bytes hold the whole item.
     */
    public byte[] serializeAsBytes() {
        ItemMeta current = getItemMeta();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(MAGIC);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeUTF(current == null || current.customName() == null ? "" : LEGACY.serialize(current.customName()));
            List<Component> lore = current == null ? List.of() : current.lore();
            out.writeInt(lore.size());
            for (Component line : lore) {
                out.writeUTF(LEGACY.serialize(line));
            }
            out.writeBoolean(current != null && current.isHideTooltip());
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return bytes.toByteArray();
    }

    /** Throws on bytes that are not an item's. */
    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != MAGIC) {
                throw new IllegalArgumentException("不是物品数据");
            }
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            String name = in.readUTF();
            List<Component> lore = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                lore.add(LEGACY.deserialize(in.readUTF()));
            }
            boolean hideTooltip = in.readBoolean();
            ItemMeta meta = stack.getItemMeta();
            if (meta != null) {
                meta.customName(name.isEmpty() ? null : LEGACY.deserialize(name));
                meta.lore(lore);
                meta.setHideTooltip(hideTooltip);
                stack.setItemMeta(meta);
            }
            return stack;
        } catch (IOException ex) {
            throw new IllegalArgumentException("物品数据不完整", ex);
        }
    }
}
