/*
 * Holds store listings in a map keyed by display slot, loads and saves them together with the
 * credit accounts through StoreStorage, and cuts them into pages for the GUI. Slots stay
 * contiguous from 0: addListing takes the lowest free slot and removeListing renumbers the rest.
 * Sorting by slot therefore gives a stable order whose index matches the GUI position. Item IDs
 * come from a counter that only grows and is saved with the data. Methods that change listings are
 * synchronized, while getAll, getPage and getPageCount read the concurrent map without the lock.
 */
package com.jaldelia.store.manager;

import com.jaldelia.store.StorePlugin;
import com.jaldelia.store.data.StoreData;
import com.jaldelia.store.data.StoreListing;
import com.jaldelia.store.data.StoreStorage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class StoreManager {
    private final StorePlugin plugin;
    private final StoreStorage storage;
    private final CreditsManager creditsManager;

    /**
     * Each key equals its listing's own slot; compactSlots keeps this true by rebuilding any
     * listing whose slot changes.
     */
    private final Map<Integer, StoreListing> listingsBySlot = new ConcurrentHashMap<>();
    private int nextItemId = 1;

    public StoreManager(StorePlugin plugin, StoreStorage storage, CreditsManager creditsManager) {
        this.plugin = plugin;
        this.storage = storage;
        this.creditsManager = creditsManager;
    }

    /**
     * Credits and listings come from a single storage snapshot. If two loaded listings share a
     * slot, the later one replaces the earlier.
     */
    public synchronized void load() {
        StoreData data = storage.loadAll();
        creditsManager.load(data);
        listingsBySlot.clear();
        for (StoreListing listing : data.getListings()) {
            listingsBySlot.put(listing.getSlot(), listing);
        }
        // The counter is floored at 1, so a missing or zero stored value cannot produce the ID
        // "00".
        this.nextItemId = Math.max(1, data.getNextItemId());
        plugin.getLogger().info("已加载 " + listingsBySlot.size() + " 件商店商品。");
    }

    public synchronized void save() {
        storage.saveAll(getAll(), creditsManager.getAccounts(), nextItemId);
    }

    public synchronized StoreListing addListing(Player owner, ItemStack itemStack, int quantity, double credits, StoreListing.Mode mode) {
        int slot = findFreeSlot();
        // The ID is the counter padded to two digits: 7 becomes "07", while 123 stays "123".
        String itemId = String.format("%02d", nextItemId++);
        StoreListing listing = new StoreListing(
                slot,
                itemId,
                owner.getUniqueId(),
                owner.getName(),
                itemStack.clone(),
                describeItem(itemStack),
                mode,
                quantity,
                credits,
                0);
        listingsBySlot.put(slot, listing);
        return listing;
    }

    public synchronized void removeListing(int slot) {
        listingsBySlot.remove(slot);
        // Removal must be followed by compaction, or a gap would shift page indexes away from slot
        // numbers.
        compactSlots();
    }

    public List<StoreListing> getAll() {
        List<StoreListing> result = new ArrayList<>(listingsBySlot.values());
        result.sort(Comparator.comparingInt(StoreListing::getSlot));
        return result;
    }

    public synchronized StoreListing findById(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return null;
        }
        String target = itemId.trim();
        for (StoreListing listing : listingsBySlot.values()) {
            if (target.equalsIgnoreCase(listing.getItemId())) {
                return listing;
            }
        }
        return null;
    }

    public int getPageCount() {
        int perPage = plugin.getItemsPerPage();
        int count = listingsBySlot.size();
        // Ceiling division with a floor of one page: 45 listings at 21 per page gives (45 + 20) /
        // 21 = 3, and an empty store still reports one page, so page 0 is always valid.
        return Math.max(1, (count + perPage - 1) / perPage);
    }

    public List<StoreListing> getPage(int page) {
        List<StoreListing> all = getAll();
        int perPage = plugin.getItemsPerPage();
        // Page 2 at 21 per page starts at index 42. A page past the end returns an empty list, and
        // the result is a copy that does not track later changes.
        int from = Math.max(0, page * perPage);
        if (from >= all.size()) {
            return List.of();
        }
        int to = Math.min(all.size(), from + perPage);
        return new ArrayList<>(all.subList(from, to));
    }

    /**
     * A linear scan from 0; while slots are contiguous it returns the current listing count.
     */
    private int findFreeSlot() {
        int slot = 0;
        while (listingsBySlot.containsKey(slot)) {
            slot++;
        }
        return slot;
    }

    // Renumbers the remaining listings so slots stay contiguous from 0.
    private void compactSlots() {
        List<StoreListing> sorted = getAll();
        listingsBySlot.clear();
        int slot = 0;
        for (StoreListing listing : sorted) {
            if (listing.getSlot() == slot) {
                listingsBySlot.put(slot, listing);
                slot++;
                continue;
            }
            // A listing whose slot changes is rebuilt with the new slot and every other field
            // copied, so existing listings at slots 0, 1 and 3 end up at 0, 1 and 2.
            listingsBySlot.put(slot, new StoreListing(slot, listing.getItemId(), listing.getOwnerUuid(), listing.getOwnerName(), listing.getItemStack(), listing.getItemStackName(), listing.getMode(), listing.getQuantity(), listing.getCredits(), listing.getCollected()));
            slot++;
        }
    }

    /**
     * Turns the material name into title-case words, for example DIAMOND_SWORD into "Diamond
     * Sword". Empty pieces from repeated underscores are skipped, and if no words are left the raw
     * name is returned.
     */
    private String describeItem(ItemStack itemStack) {
        String raw = itemStack.getType().name();
        String[] parts = raw.toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return builder.length() == 0 ? raw : builder.toString();
    }
}
