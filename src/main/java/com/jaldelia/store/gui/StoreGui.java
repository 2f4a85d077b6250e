/*
 * Renders the store as a six-row chest inventory. The top five rows show one page of listings, and
 * the bottom row holds page arrows and a head showing the viewer's balance. open clamps the
 * requested page, builds a StoreGuiHolder for it, creates the inventory, links it back to the
 * holder and fills it through render before showing it. render covers every slot with a filler
 * first, so anything without a listing or control stays covered.
 */
package com.jaldelia.store.gui;

import com.jaldelia.store.StorePlugin;
import com.jaldelia.store.data.StoreListing;
import com.jaldelia.store.util.AmountUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Builds and renders the six-row store inventory with pagination controls.
 */
public class StoreGui {

    public static final int ROWS = 6;
    public static final int COLUMNS = 9;
    /**
     * 6 × 9 = 54 slots; CONTENT_SIZE is 5 × 9 = 45, the listing slots 0 to 44.
     */
    public static final int SIZE = ROWS * COLUMNS;
    public static final int CONTENT_SIZE = (ROWS - 1) * COLUMNS;

    /**
     * With 54 slots, the previous arrow sits at 45 (bottom-left), the head at 49 (bottom-centre)
     * and the next arrow at 53 (bottom-right).
     */
    public static final int PREV_SLOT = SIZE - COLUMNS;
    public static final int HEAD_SLOT = SIZE - 5;
    public static final int NEXT_SLOT = SIZE - 1;

    private final StorePlugin plugin;

    public StoreGui(StorePlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player) {
        open(player, 0);
    }

    public void open(Player player, int page) {
        int pageCount = plugin.getStoreManager().getPageCount();
        // Clamps the page into 0..pageCount-1: page 7 with 3 pages becomes 2, and -1 becomes 0. If
        // pageCount is 0, the inner min gives -1 and the outer max still yields 0.
        int safePage = Math.max(0, Math.min(page, pageCount - 1));
        // The holder must exist before createInventory can take it, so the inventory is attached
        // to the holder afterwards.
        StoreGuiHolder holder = new StoreGuiHolder(safePage);
        Inventory inventory = Bukkit.createInventory(
                holder, SIZE, plugin.getMessages().message("gui.title", Map.of()));
        holder.setInventory(inventory);
        render(inventory, safePage, player);
        player.openInventory(inventory);
    }

    public void render(Inventory inventory, int page, Player viewer) {
        ItemStack filler = createFiller();
        for (int i = 0; i < SIZE; i++) {
            // Each slot gets its own clone so slots do not share one ItemStack instance.
            inventory.setItem(i, filler.clone());
        }

        List<StoreListing> listings = plugin.getStoreManager().getPage(page);
        // Stops at 45 even if getPage returns more, which keeps listings out of the bottom control
        // row.
        for (int i = 0; i < listings.size() && i < CONTENT_SIZE; i++) {
            inventory.setItem(i, createListingItem(listings.get(i)));
        }

        int pageCount = plugin.getStoreManager().getPageCount();
        // An arrow appears only when a neighbouring page exists; otherwise the filler stays in
        // that slot.
        if (page > 0) {
            inventory.setItem(PREV_SLOT, createNavItem("gui.prev-page"));
        }
        if (page < pageCount - 1) {
            inventory.setItem(NEXT_SLOT, createNavItem("gui.next-page"));
        }
        inventory.setItem(HEAD_SLOT, createHead(viewer));
    }

    private ItemStack createFiller() {
        String materialName = plugin.getConfig().getString("gui.filler.material", "GRAY_STAINED_GLASS_PANE");
        // Falls back to a gray pane when the configured name is missing, unknown or names a
        // material that cannot exist as an item. createNavItem does the same with an arrow.
        Material material = materialName == null ? null : Material.matchMaterial(materialName);
        if (material == null || !material.isItem()) {
            material = Material.GRAY_STAINED_GLASS_PANE;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.customName(plugin.getMessages().message("gui.filler.name", Map.of()));
            meta.setHideTooltip(true);
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createNavItem(String path) {
        String materialName = plugin.getConfig().getString(path + ".material", "ARROW");
        Material material = materialName == null ? null : Material.matchMaterial(materialName);
        if (material == null || !material.isItem()) {
            material = Material.ARROW;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.customName(plugin.getMessages().message(path + ".name", Map.of()));
            item.setItemMeta(meta);
        }
        return item;
    }

    private ItemStack createHead(Player viewer) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        var meta = (SkullMeta) head.getItemMeta();
        if (meta == null) {
            return head;
        }
        meta.setOwningPlayer(viewer);
        // The formatted balance fills %balance% in both the head's name and each of its lore
        // lines.
        double balance = plugin.getCreditsManager().getBalance(viewer.getUniqueId(), viewer.getName());
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("%player%", viewer.getName());
        placeholders.put("%balance%", AmountUtil.format(balance));
        meta.customName(plugin.getMessages().message("gui.head-name", placeholders));
        List<Component> lore = new ArrayList<>();
        for (String line : plugin.getMessages().rawLines("gui.head-lore")) {
            // Placeholders are substituted into each raw lore line before colour parsing.
            lore.add(plugin.getMessages().color(plugin.getMessages().apply(line, placeholders)));
        }
        meta.lore(lore);
        head.setItemMeta(meta);
        return head;
    }

    private ItemStack createListingItem(StoreListing listing) {
        // Cloning means the amount and lore changes below leave the listing's stored stack
        // unaltered.
        ItemStack item = listing.getItemStack().clone();
        // The displayed stack size is clamped to 1..max stack size: quantity 100 of a 64-stack
        // item shows 64, and quantity 0 shows 1. The %quantity% placeholder still carries the real
        // number.
        int amount = Math.max(1, Math.min(item.getMaxStackSize(), listing.getQuantity()));
        item.setAmount(amount);

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("%id%", listing.getItemId());
            placeholders.put("%player%", listing.getOwnerName() == null ? "?" : listing.getOwnerName());
            placeholders.put("%quantity%", String.valueOf(listing.getQuantity()));
            placeholders.put("%price%", AmountUtil.format(listing.getCredits()));
            // BUY gets one label, and every other mode gets the sell label.
            placeholders.put("%mode%", listing.getMode() == StoreListing.Mode.BUY ? "收购" : "出售");

            List<Component> lore = new ArrayList<>();
            // The id line always comes first, ahead of the configurable lore lines.
            lore.add(plugin.getMessages().message("gui.listing-id-line", placeholders));
            for (String line : plugin.getMessages().rawLines("gui.listing-lore")) {
                lore.add(plugin.getMessages().color(plugin.getMessages().apply(line, placeholders)));
            }
            meta.lore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
