/*
 * Carries out store trades between players: publishing listings, buying from SELL listings,
 * selling single units into BUY listings, and collecting units delivered to an owner who was
 * offline. Each public method checks the listing's mode, owner and stock, then moves credits
 * through CreditsManager before moving items. When taking items from a player fails, the credits
 * already charged are refunded. Listing state lives in StoreManager, and the successful paths of
 * publish, buyUnits, sell and collect end with storeManager.save(). Fees come from feeOf using the
 * plugin's publish or purchase percentage, and removeSoldOut keeps a sold-out listing until its
 * collected units are taken.
 */
package com.jaldelia.store.manager;

import com.jaldelia.store.StorePlugin;
import com.jaldelia.store.data.StoreListing;
import com.jaldelia.store.util.AmountUtil;
import com.jaldelia.store.util.InventoryUtil;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class TradeManager {
    private final StorePlugin plugin;
    private final StoreManager storeManager;
    private final CreditsManager creditsManager;

    public TradeManager(StorePlugin plugin, StoreManager storeManager, CreditsManager creditsManager) {
        this.plugin = plugin;
        this.storeManager = storeManager;
        this.creditsManager = creditsManager;
    }

    /**
     * The publish fee is charged up front on the full listed value; a BUY listing always counts
     * one unit. Example: SELL with 16 held at 2.5 and a 4% fee gives 40 × 4 / 100 = 1.6, passed
     * through AmountUtil.round.
     */
    public void publish(Player owner, ItemStack held, StoreListing.Mode mode, double unitPrice) {
        int quantity = mode == StoreListing.Mode.BUY ? 1 : held.getAmount();
        double fee = feeOf(unitPrice * quantity, plugin.getPublishFeePercent());
        // A zero fee skips the charge, so a free publish cannot fail on balance.
        if (fee > 0 && !creditsManager.removeBalance(owner.getUniqueId(), owner.getName(), fee)) {
            double balance = creditsManager.getBalance(owner.getUniqueId(), owner.getName());
            plugin.getMessages().send(owner, "messages.publish-fee-not-enough", Map.of("%fee%", AmountUtil.format(fee), "%balance%", AmountUtil.format(balance)));
            return;
        }

        if (mode == StoreListing.Mode.SELL) {
            // removeItem returns what it could not find; a non-empty result means the player
            // lacked the full amount, so the part that was taken is given back and the fee
            // refunded.
            Map<Integer, ItemStack> leftover = owner.getInventory().removeItem(held.clone());
            if (!leftover.isEmpty()) {
                restorePartiallyRemoved(owner, held, leftover);
                refund(owner.getUniqueId(), owner.getName(), fee);
                plugin.getMessages().send(owner, "messages.no-matched-item");
                return;
            }
        }

        // An existing listing by the same owner, in the same mode and with a similar item absorbs
        // the new quantity, and its price is overwritten with the new unitPrice for all its units.
        StoreListing stackable = findStackable(owner.getUniqueId(), held, mode);
        String listingId;
        if (stackable != null) {
            stackable.setQuantity(stackable.getQuantity() + quantity);
            stackable.setCredits(unitPrice);
            listingId = stackable.getItemId();
        } else {
            StoreListing listing = storeManager.addListing(owner, held, quantity, unitPrice, mode);
            listingId = listing.getItemId();
        }
        storeManager.save();
        plugin.getMessages().send(owner, "messages.publish-success", Map.of("%id%", listingId, "%fee%", AmountUtil.format(fee)));
    }

    public void buy(Player buyer, StoreListing listing) {
        // A non-SELL listing is ignored silently here, unlike in purchase.
        if (listing.getMode() != StoreListing.Mode.SELL) return;
        if (listing.getOwnerUuid() == null) {
            plugin.getMessages().send(buyer, "messages.listing-owner-unknown");
            return;
        }
        if (listing.getOwnerUuid().equals(buyer.getUniqueId())) {
            plugin.getMessages().send(buyer, "messages.self-trade");
            return;
        }
        // With no stock left, the listing is cleaned up instead of traded.
        if (listing.getQuantity() <= 0) {
            removeSoldOut(buyer, listing);
            return;
        }
        buyUnits(buyer, listing, 1);
    }

    /**
     * Looks the listing up by id and returns true only when buyUnits completes; a request larger
     * than the stock is refused whole rather than reduced to what remains.
     */
    public boolean purchase(Player buyer, String listingId, int quantity) {
        StoreListing listing = storeManager.findById(listingId);
        if (listing == null) {
            plugin.getMessages().send(buyer, "messages.purchase-not-found", Map.of("%id%", listingId));
            return false;
        }
        if (listing.getMode() != StoreListing.Mode.SELL) {
            plugin.getMessages().send(buyer, "messages.purchase-not-sell", Map.of("%id%", listing.getItemId()));
            return false;
        }
        if (listing.getOwnerUuid() == null) {
            plugin.getMessages().send(buyer, "messages.listing-owner-unknown");
            return false;
        }
        if (listing.getOwnerUuid().equals(buyer.getUniqueId())) {
            plugin.getMessages().send(buyer, "messages.self-trade");
            return false;
        }
        if (listing.getQuantity() <= 0) {
            removeSoldOut(buyer, listing);
            return false;
        }
        if (quantity > listing.getQuantity()) {
            plugin.getMessages().send(buyer, "messages.purchase-not-enough-stock",
                    Map.of("%id%", listing.getItemId(), "%quantity%", String.valueOf(listing.getQuantity())));
            return false;
        }
        return buyUnits(buyer, listing, quantity);
    }

    /**
     * The buyer pays price plus purchase fee, while the owner receives only the price; the fee is
     * credited to no one here. Example: 5 units at 3 with a 10% fee gives total 15, fee 1.5,
     * grossTotal 16.5, and the owner gets 15.
     */
    private boolean buyUnits(Player buyer, StoreListing listing, int quantity) {
        double total = AmountUtil.round(listing.getCredits() * quantity);
        double fee = feeOf(total, plugin.getPurchaseFeePercent());
        double grossTotal = AmountUtil.round(total + fee);
        if (!creditsManager.removeBalance(buyer.getUniqueId(), buyer.getName(), grossTotal)) {
            double balance = creditsManager.getBalance(buyer.getUniqueId(), buyer.getName());
            plugin.getMessages().send(buyer, "messages.not-enough-credits", Map.of("%need%", AmountUtil.format(grossTotal), "%balance%", AmountUtil.format(balance)));
            return false;
        }
        creditsManager.addBalance(listing.getOwnerUuid(), listing.getOwnerName(), total);

        // The template is reduced to one unit so giveUnits can rebuild full stacks from it.
        ItemStack bought = listing.getItemStack().clone();
        bought.setAmount(1);
        // A full inventory drops the rest at the buyer's feet; the trade still completes and stock
        // is still reduced.
        if (!giveUnits(buyer, bought, quantity)) {
            plugin.getMessages().send(buyer, "messages.inventory-full");
        }
        // Both callers have checked that quantity does not exceed stock, so this stays at or above
        // zero.
        listing.setQuantity(listing.getQuantity() - quantity);
        plugin.getMessages().send(buyer, "messages.buy-success", Map.of(
                "%player%", safeName(listing),
                "%amount%", String.valueOf(quantity),
                "%total%", AmountUtil.format(grossTotal),
                "%fee%", AmountUtil.format(fee)
        ));

        // Only an online owner is notified.
        Player owner = Bukkit.getPlayer(listing.getOwnerUuid());
        if (owner != null && !owner.getUniqueId().equals(buyer.getUniqueId())) {
            plugin.getMessages().send(owner, "messages.buy-notify-owner", Map.of(
                    "%player%", buyer.getName(),
                    "%item%", listing.getItemStackName(),
                    "%amount%", String.valueOf(quantity),
                    "%price%", AmountUtil.format(total)
            ));
        }
        if (listing.getQuantity() <= 0) removeSoldOut(buyer, listing);
        storeManager.save();
        return true;
    }

    /**
     * A player supplies one unit to a BUY listing, paid for by the listing owner; when the seller
     * is the owner, the call becomes a collect instead.
     */
    public void sell(Player seller, StoreListing listing) {
        if (listing.getMode() != StoreListing.Mode.BUY) {
            plugin.getMessages().send(seller, "messages.not-buy-listing");
            return;
        }
        if (listing.getOwnerUuid() == null) {
            plugin.getMessages().send(seller, "messages.listing-owner-unknown");
            return;
        }
        if (listing.getOwnerUuid().equals(seller.getUniqueId())) {
            collect(seller, listing);
            return;
        }
        if (listing.getQuantity() <= 0) {
            removeSoldOut(seller, listing);
            return;
        }

        double credits = listing.getCredits();
        double fee = feeOf(credits, plugin.getPurchaseFeePercent());
        double grossTotal = AmountUtil.round(credits + fee);
        // The owner is charged price plus fee before the item is taken, so a failed removal is
        // undone by refunding the full grossTotal; the seller receives only credits.
        if (!creditsManager.removeBalance(listing.getOwnerUuid(), listing.getOwnerName(), grossTotal)) {
            plugin.getMessages().send(seller, "messages.owner-not-enough-credits", Map.of("%player%", safeName(listing), "%total%", AmountUtil.format(grossTotal)));
            return;
        }

        ItemStack delivered = listing.getItemStack().clone();
        delivered.setAmount(1);
        Map<Integer, ItemStack> leftover = seller.getInventory().removeItem(delivered);
        if (!leftover.isEmpty()) {
            refund(listing.getOwnerUuid(), listing.getOwnerName(), grossTotal);
            plugin.getMessages().send(seller, "messages.no-matched-item");
            return;
        }

        creditsManager.addBalance(seller.getUniqueId(), seller.getName(), credits);
        // An online owner receives the unit at once; for an offline owner the unit is counted in
        // collected and handed over later by collect.
        Player onlineOwner = listing.getOwnerUuid() == null ? null : Bukkit.getPlayer(listing.getOwnerUuid());
        if (onlineOwner != null) {
            InventoryUtil.giveOrDrop(onlineOwner, delivered);
            plugin.getMessages().send(onlineOwner, "messages.sell-notify-owner", Map.of(
                    "%player%", seller.getName(),
                    "%item%", listing.getItemStackName(),
                    "%amount%", "1",
                    "%total%", AmountUtil.format(grossTotal),
                    "%fee%", AmountUtil.format(fee)
            ));
        } else {
            listing.setCollected(listing.getCollected() + 1);
        }
        listing.setQuantity(listing.getQuantity() - 1);
        plugin.getMessages().send(seller, "messages.sell-success", Map.of("%player%", safeName(listing), "%amount%", "1", "%price%", AmountUtil.format(credits)));
        if (listing.getQuantity() <= 0) removeSoldOut(seller, listing);
        storeManager.save();
    }

    /**
     * Hands all collected units to the owner in stacks of at most the item's max size, dropping
     * what does not fit.
     */
    public void collect(Player owner, StoreListing listing) {
        if (listing.getMode() != StoreListing.Mode.BUY) {
            plugin.getMessages().send(owner, "messages.not-buy-listing");
            return;
        }
        if (listing.getCollected() <= 0) {
            plugin.getMessages().send(owner, "messages.collect-empty");
            return;
        }
        int amount = listing.getCollected();
        giveUnits(owner, listing.getItemStack(), amount);
        plugin.getMessages().send(owner, "messages.collect-success", Map.of("%amount%", String.valueOf(amount)));
        // Zeroing collected before removeSoldOut is what lets a sold-out listing be removed here.
        listing.setCollected(0);
        if (listing.getQuantity() <= 0) removeSoldOut(owner, listing);
        storeManager.save();
    }

    /**
     * Non-positive amounts or percentages give no fee. Example: amount 15 at 10% gives 1.5.
     */
    private double feeOf(double amount, double feePercent) {
        if (amount <= 0 || feePercent <= 0) return 0.0D;
        return AmountUtil.round(amount * feePercent / 100.0D);
    }

    private void refund(UUID uuid, String name, double amount) {
        if (amount > 0) creditsManager.addBalance(uuid, name, amount);
    }

    /**
     * Returns the first match in StoreManager order; isSimilar ignores stack size, so stacks of
     * the same item with different amounts still merge.
     */
    private StoreListing findStackable(UUID owner, ItemStack held, StoreListing.Mode mode) {
        for (StoreListing listing : storeManager.getAll()) {
            if (listing.getMode() == mode && owner.equals(listing.getOwnerUuid()) && listing.getItemStack().isSimilar(held)) {
                return listing;
            }
        }
        return null;
    }

    /**
     * A listing still holding uncollected units is kept so the owner can collect them; the
     * sold-out message is sent either way.
     */
    private void removeSoldOut(Player viewer, StoreListing listing) {
        if (listing.getCollected() <= 0) storeManager.removeListing(listing.getSlot());
        plugin.getMessages().send(viewer, "messages.listing-sold-out", Map.of("%id%", listing.getItemId()));
    }

    private boolean giveUnits(Player player, ItemStack template, int amount) {
        // At least 1, because a max of 0 would make each piece empty and the loop would never end.
        // Example: 70 units of a 64-stack item give pieces of 64 and 6.
        int max = Math.max(1, template.getMaxStackSize());
        int remaining = amount;
        boolean ok = true;
        while (remaining > 0) {
            ItemStack piece = template.clone();
            piece.setAmount(Math.min(max, remaining));
            // The result is false if any piece had to be dropped.
            if (!InventoryUtil.giveOrDrop(player, piece)) ok = false;
            remaining -= piece.getAmount();
        }
        return ok;
    }

    /**
     * Gives back what removeItem did take. Example: held 32 with 12 left over means 20 were
     * removed and are returned.
     */
    private void restorePartiallyRemoved(Player owner, ItemStack held, Map<Integer, ItemStack> leftover) {
        int left = 0;
        for (ItemStack stack : leftover.values()) left += stack.getAmount();
        int removed = held.getAmount() - left;
        if (removed > 0) {
            ItemStack restored = held.clone();
            restored.setAmount(removed);
            InventoryUtil.giveOrDrop(owner, restored);
        }
    }

    private String safeName(StoreListing listing) {
        return listing.getOwnerName() == null ? "?" : listing.getOwnerName();
    }
}
