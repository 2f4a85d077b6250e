/*
 * Turns clicks in the store inventory into trades, page changes and a points view. Any click or
 * drag in an inventory whose holder is a StoreGuiHolder is cancelled, so items never move. Raw
 * slots below StoreGui.CONTENT_SIZE index the listings of the holder's current page, and fixed
 * control slots switch pages or open the points GUI. Opening another inventory is scheduled for a
 * later tick, while trades run at once and the same inventory is then re-rendered.
 */
package com.jaldelia.store.listener;

import com.jaldelia.store.StorePlugin;
import com.jaldelia.store.data.StoreListing;
import com.jaldelia.store.gui.StoreGui;
import com.jaldelia.store.gui.StoreGuiHolder;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public class StoreGuiListener implements Listener {
    private final StorePlugin plugin;

    public StoreGuiListener(StorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST priority runs this late, so the cancellation holds over handlers at lower
     * priorities.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof StoreGuiHolder holder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        int slot = event.getRawSlot();
        // Negative raw slots (clicks outside the window) and slots at or past StoreGui.SIZE, which
        // belong to the player's own inventory, are ignored but stay cancelled.
        if (slot < 0 || slot >= StoreGui.SIZE) {
            return;
        }
        // Content slots come first in the top inventory, so the raw slot is also the index into
        // the current page's listing list.
        if (slot < StoreGui.CONTENT_SIZE) {
            handleListingClick(event, player, holder, slot);
            return;
        }
        if (slot == StoreGui.PREV_SLOT) {
            if (holder.getPage() > 0) {
                int target = holder.getPage() - 1;
                // The next inventory is opened through the scheduler rather than inside the click
                // handler; on page 0 the previous button does nothing.
                plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getGui().open(player, target));
            }
            return;
        }
        if (slot == StoreGui.HEAD_SLOT) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!plugin.getCreditsManager().openPointsGui(player)) {
                    plugin.getMessages().send(player, "messages.points-unavailable");
                }
            });
            return;
        }
        if (slot == StoreGui.NEXT_SLOT) {
            // The next button stops at the last page: with 3 pages and holder page 2, 2 + 1 < 3
            // fails and nothing opens.
            if (holder.getPage() + 1 < plugin.getStoreManager().getPageCount()) {
                int target = holder.getPage() + 1;
                plugin.getServer().getScheduler().runTask(plugin, () -> plugin.getGui().open(player, target));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof StoreGuiHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Right click on a BUY listing collects it for its owner and sells into it for anyone else.
     * Left click buys from a SELL listing, collects a BUY listing for its owner, and otherwise
     * shows a hint. Other click kinds do nothing, but the page is still re-rendered.
     */
    private void handleListingClick(InventoryClickEvent event, Player player, StoreGuiHolder holder, int slot) {
        List<StoreListing> listings = plugin.getStoreManager().getPage(holder.getPage());
        // Content slots past the end of a partly filled page hold no listing and are ignored, with
        // no re-render.
        if (slot >= listings.size()) {
            return;
        }
        StoreListing listing = listings.get(slot);

        if (event.isRightClick()) {
            if (listing.getMode() == StoreListing.Mode.BUY) {
                if (listing.getOwnerUuid() != null && listing.getOwnerUuid().equals(player.getUniqueId())) {
                    plugin.getTradeManager().collect(player, listing);
                } else {
                    plugin.getTradeManager().sell(player, listing);
                }
            } else {
                plugin.getMessages().send(player, "messages.not-buy-listing");
            }
        } else if (event.isLeftClick()) {
            if (listing.getMode() == StoreListing.Mode.SELL) {
                plugin.getTradeManager().buy(player, listing);
            } else if (listing.getOwnerUuid() != null && listing.getOwnerUuid().equals(player.getUniqueId())) {
                plugin.getTradeManager().collect(player, listing);
            } else {
                plugin.getMessages().send(player, "messages.hint-buy-listing", Map.of("%item%", listing.getItemStackName()));
            }
        }

        // Redraws the same inventory at the holder's page so it shows whatever the trade changed.
        plugin.getGui().render(event.getInventory(), holder.getPage(), player);
    }
}
