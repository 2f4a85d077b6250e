/*
 * Bundles what StoreStorage.loadAll read: listings sorted by slot, accounts keyed by UUID, and the
 * next item id to hand out.
 */
package com.jaldelia.store.data;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * store.yml 的内存镜像。
 */
public class StoreData {

    private final List<StoreListing> listings;
    private final Map<UUID, CreditsAccount> credits;
    /**
     * When built by loadAll, this is at least 1 and above every numeric item id in the listings.
     */
    private final int nextItemId;

    public StoreData(List<StoreListing> listings, Map<UUID, CreditsAccount> credits, int nextItemId) {
        this.listings = listings;
        this.credits = credits;
        this.nextItemId = nextItemId;
    }

    public List<StoreListing> getListings() {
        return listings;
    }

    public Map<UUID, CreditsAccount> getCredits() {
        return credits;
    }

    public int getNextItemId() {
        return nextItemId;
    }
}
