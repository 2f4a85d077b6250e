package com.jaldelia.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldelia.store.data.StoreListing;
import com.jaldelia.store.gui.StoreGuiHolder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

import points.Points;

/** One test for each job of the store, through the server as a player reaches it. */
class StoreJobsTest extends ServerTestBase {

    /**
     * Each lore line is rendered as plain text and followed by a newline, so startsWith checks the
     * first line as a whole.
     */
    private static String lore(ItemStack item) {
        StringBuilder text = new StringBuilder();
        item.getItemMeta().lore().forEach(line -> text.append(PlainTextComponentSerializer.plainText().serialize(line)).append('\n'));
        return text.toString();
    }

    /**
     * The index follows the order of getAll, which is listing order: the first listing published
     * is index 0.
     */
    private StoreListing listing(int index) {
        return store.getStoreManager().getAll().get(index);
    }

    @Test
    void enableAutoSaveAndDisableKeepListingsAndBalances() throws Exception {
        startStore();
        Player alice = join("alice");
        // Publishing 4 at 10 charges 5% of 40, which is 2, leaving alice 98.
        publish(alice, Material.DIAMOND, 4, "sell", "10");
        File storeFile = new File(store.getDataFolder(), "store.yml");
        Player bob = join("bob");
        // Bob's account reaches store.yml only after 300 seconds of ticks, which is 6000 ticks, so
        // saving waits for that interval.
        assertFalse(Files.readString(storeFile.toPath()).contains(bob.getUniqueId().toString()));
        server.tick(300 * 20);
        assertTrue(Files.readString(storeFile.toPath()).contains(bob.getUniqueId().toString()));
        // Carol joins after the autosave, so finding her account after the restart shows that
        // shutdown also saves.
        Player carol = join("carol");

        restart();
        assertEquals(4, listing(0).getQuantity());
        assertEquals(98, balance(alice));
        assertTrue(store.getCreditsManager().getAccounts().stream().anyMatch(a -> a.getUuid().equals(carol.getUniqueId())));

        server.shutdown();
        // Appending malformed YAML makes the whole file fail to load, so Store starts with no
        // listings.
        String broken = Files.readString(storeFile.toPath()) + "'9': [broken\n";
        Files.writeString(storeFile.toPath(), broken);
        startServer();
        startStore();
        assertTrue(store.getStoreManager().getAll().isEmpty());
        server.shutdown();
        // Exactly one copy named store.yml.broken… is kept, and it holds the broken text byte for
        // byte.
        File[] kept = storeFile.getParentFile().listFiles((dir, name) -> name.startsWith("store.yml.broken"));
        assertEquals(1, kept.length);
        assertEquals(broken, Files.readString(kept[0].toPath()));
    }

    @Test
    void storeCommandOpensSixRowsWithListingsFillerAndHead() throws Exception {
        startStore();
        publish(join("alice"), Material.DIAMOND, 3, "sell", "2.5");
        Player bob = join("bob");
        chat(bob, "/store");

        Inventory gui = bob.getOpenInventory();
        assertInstanceOf(StoreGuiHolder.class, gui.getHolder());
        assertEquals(54, gui.getSize());
        // The GUI item's stack size shows the listed quantity, and the first lore line carries the
        // two-digit id.
        assertEquals(3, gui.getItem(0).getAmount());
        assertTrue(lore(gui.getItem(0)).startsWith("编号：01\n"));
        assertTrue(lore(gui.getItem(0)).contains("单价：2.5"));
        // Slot 1 has no listing, so it holds the filler pane with its tooltip hidden.
        assertTrue(gui.getItem(1).getItemMeta().isHideTooltip());
        // Slot 49 is the viewer's own head, and its lore shows their balance.
        SkullMeta head = (SkullMeta) gui.getItem(49).getItemMeta();
        assertEquals(bob, head.getOwningPlayer());
        assertTrue(lore(gui.getItem(49)).contains("积分余额：100"));
    }

    @Test
    void arrowsPageThroughListings() throws Exception {
        startStore();
        // The page size is changed after enable and still takes effect, so it is read each time
        // the GUI is built.
        store.getConfig().set("settings.items-per-page", 1);
        Player alice = join("alice");
        publish(alice, Material.DIAMOND, 1, "sell", "1");
        publish(alice, Material.EMERALD, 1, "sell", "1");
        Player bob = join("bob");
        chat(bob, "/store");
        // On page 0, slot 53 holds the next arrow and slot 45 holds a pane, because there is no
        // previous page.
        assertEquals(Material.ARROW, bob.getOpenInventory().getItem(53).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, bob.getOpenInventory().getItem(45).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, bob.getOpenInventory().getItem(1).getType());

        click(bob, 53, false);
        Inventory second = bob.getOpenInventory();
        // Pages count from 0, so the first click on next leads to page 1.
        assertEquals(1, ((StoreGuiHolder) second.getHolder()).getPage());
        assertEquals(Material.EMERALD, second.getItem(0).getType());
        assertEquals(Material.ARROW, second.getItem(45).getType());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, second.getItem(53).getType());

        click(bob, 45, false);
        assertEquals(Material.DIAMOND, bob.getOpenInventory().getItem(0).getType());
    }

    @Test
    void publishChargesTheFeeTakesTheItemsAndStacksOntoTheSameListing() throws Exception {
        startStore();
        Player alice = join("alice");
        // The Chinese mode word is accepted. 5% of 10 × 2 costs 1.
        publish(alice, Material.DIAMOND, 10, "出售", "2");
        assertTrue(told(alice, "messages.publish-success"));
        assertEquals(99, balance(alice));
        assertEquals(0, count(alice, Material.DIAMOND));

        // Mode words ignore case. This publish stacks onto the same sell listing: the quantity
        // becomes 15, the price becomes the latest value of 3, and the fee is 5% of 5 × 3, which
        // is 0.75, leaving 98.25.
        publish(alice, Material.DIAMOND, 5, "SELL", "3");
        assertEquals(1, store.getStoreManager().getAll().size());
        assertEquals(15, listing(0).getQuantity());
        assertEquals(3, listing(0).getCredits());
        assertEquals(98.25, balance(alice));

        // A buy listing is kept apart from the sell listing and takes no items, so the diamond
        // stays in alice's inventory.
        publish(alice, Material.DIAMOND, 1, "收购", "4");
        assertEquals(StoreListing.Mode.BUY, listing(1).getMode());
        assertEquals(1, count(alice, Material.DIAMOND));
        assertTrue(Files.readString(new File(store.getDataFolder(), "store.yml").toPath()).contains("Mode: BUY"));
    }

    @Test
    void publishErrorsLeaveNoListing() throws Exception {
        startStore();
        // The timeout is in seconds, so ticking 5 × 20 later ends the session.
        store.getConfig().set("settings.input-timeout", 5);
        Player alice = join("alice");
        chat(alice, "/store publish");
        assertTrue(told(alice, "messages.empty-hand"));

        alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND, 64));
        chat(alice, "/store publish");
        // An invalid mode keeps the session open, so the next line "sell" is accepted. The invalid
        // price "-1" works the same way.
        chat(alice, "trade");
        assertTrue(told(alice, "messages.invalid-mode"));
        chat(alice, "sell");
        chat(alice, "-1");
        assertTrue(told(alice, "messages.invalid-price"));
        chat(alice, "100");
        // The fee for 64 at 100 is 5% of 6400, which is 320, more than 100. The session ends and
        // the diamonds stay.
        assertTrue(told(alice, "messages.publish-fee-not-enough"));
        assertEquals(64, count(alice, Material.DIAMOND));

        // Resetting the buffer keeps told from matching an earlier message, so each step checks
        // only its own replies.
        output.reset();
        chat(alice, "/store publish");
        chat(alice, "取消");
        assertTrue(told(alice, "messages.cancelled"));
        assertFalse(store.getInputManager().hasSession(alice.getUniqueId()));

        output.reset();
        chat(alice, "/store publish");
        server.tick(5 * 20);
        assertTrue(told(alice, "messages.cancelled"));
        assertFalse(store.getInputManager().hasSession(alice.getUniqueId()));

        chat(alice, "/store publish");
        // Quitting ends an open session, and after all these failures alice has no listing and no
        // fee was taken.
        server.quit(alice);
        assertFalse(store.getInputManager().hasSession(alice.getUniqueId()));
        assertTrue(store.getStoreManager().getAll().isEmpty());
        assertEquals(100, balance(alice));
    }

    @Test
    void publishingHidesChatAndBlocksOtherCommands() throws Exception {
        startStore();
        Player alice = join("alice");
        Player bob = join("bob");
        alice.getInventory().setItem(0, new ItemStack(Material.DIAMOND));
        chat(alice, "/store publish");
        chat(alice, "hello");
        chat(bob, "hi");
        // Bob's chat shows in the form "<name> text", so the missing alice line means her session
        // input was hidden from chat.
        assertFalse(out().contains("<alice> hello"));
        assertTrue(out().contains("<bob> hi"));
        chat(alice, "/store");
        assertTrue(told(alice, "messages.input-blocked-command"));
        assertNull(alice.getOpenInventory());

        // The setting is read live, so with it off /store runs even though alice's session is
        // still open.
        store.getConfig().set("settings.block-chat-and-commands", false);
        chat(alice, "/store");
        assertInstanceOf(StoreGuiHolder.class, alice.getOpenInventory().getHolder());
    }

    @Test
    void leftClickBuysOneFromASellListing() throws Exception {
        startStore();
        Player alice = join("alice");
        publish(alice, Material.DIAMOND, 2, "sell", "10");
        Player bob = join("bob");
        chat(bob, "/store");
        click(bob, 0, false);
        // Bob pays 10 plus a 5% fee of 0.5, leaving 89.5. Alice had 99 after her publish fee and
        // receives the full 10, reaching 109.
        assertEquals(89.5, balance(bob));
        assertEquals(109, balance(alice));
        assertEquals(1, count(bob, Material.DIAMOND));
        assertTrue(told(bob, "messages.buy-success"));
        assertTrue(told(alice, "messages.buy-notify-owner"));
        assertEquals(1, listing(0).getQuantity());

        // Buying the last unit removes the listing and sends the sold-out message.
        click(bob, 0, false);
        assertTrue(told(bob, "messages.listing-sold-out"));
        assertTrue(store.getStoreManager().getAll().isEmpty());
        assertEquals(2, count(bob, Material.DIAMOND));

        publish(alice, Material.EMERALD, 1, "sell", "200");
        chat(alice, "/store");
        click(alice, 0, false);
        // Clicking your own sell listing is refused.
        assertTrue(told(alice, "messages.self-trade"));
        click(bob, 0, false);
        // Bob has 79 after paying 10.5 for the second diamond. That is below the 210 the emerald
        // would cost, so nothing changes.
        assertTrue(told(bob, "messages.not-enough-credits"));
        assertEquals(79, balance(bob));
        assertEquals(0, count(bob, Material.EMERALD));
    }

    @Test
    void buyCommandBuysSeveralAndRefusesBadRequests() throws Exception {
        startStore();
        Player alice = join("alice");
        publish(alice, Material.DIAMOND, 5, "sell", "2");
        publish(alice, Material.EMERALD, 1, "buy", "2");
        Player bob = join("bob");
        // Three at 2 cost 6, plus a 5% fee of 0.3, so bob has 100 − 6.3 = 93.7.
        chat(bob, "/store buy 01 3");
        assertEquals(3, count(bob, Material.DIAMOND));
        assertEquals(93.7, balance(bob));
        assertEquals(2, listing(0).getQuantity());

        chat(bob, "/store buy 99");
        assertTrue(told(bob, "messages.purchase-not-found"));
        // Listing 02 is a buy listing, so it cannot be bought from.
        chat(bob, "/store buy 02");
        assertTrue(told(bob, "messages.purchase-not-sell"));
        chat(bob, "/store buy 01 5");
        assertTrue(told(bob, "messages.purchase-not-enough-stock"));
        // Zero, a negative number and a decimal are all refused before any trade is tried.
        for (String amount : List.of("0", "-2", "1.5")) {
            output.reset();
            chat(bob, "/store buy 01 " + amount);
            assertTrue(told(bob, "messages.invalid-amount"), amount);
        }
        // "/store buy" without an id falls through to the usage text from plugin.yml.
        chat(bob, "/store buy");
        assertTrue(out().contains("[bob] 用法：/store"));
        assertEquals(93.7, balance(bob));
        assertEquals(2, listing(0).getQuantity());
    }

    @Test
    void rightClickSellsOneToABuyListing() throws Exception {
        startStore();
        Player alice = join("alice");
        publish(alice, Material.DIAMOND, 1, "buy", "10");
        // Two identical buy listings stack into one with quantity 2. The publish fees are 0.5
        // each, leaving alice 99.
        publish(alice, Material.DIAMOND, 1, "buy", "10");
        Player bob = join("bob");
        chat(bob, "/store");
        click(bob, 0, true);
        // Bob holds no diamond to sell, so the listing and balances stay as they were.
        assertTrue(told(bob, "messages.no-matched-item"));
        assertEquals(99, balance(alice));

        bob.getInventory().addItem(new ItemStack(Material.DIAMOND, 2));
        click(bob, 0, true);
        assertTrue(told(bob, "messages.sell-success"));
        assertTrue(told(alice, "messages.sell-notify-owner"));
        // Bob receives the full 10. Alice pays 10 plus a 5% fee, 10.5 in all, leaving 88.5. She
        // now has her own diamond from publishing plus the one she bought.
        assertEquals(110, balance(bob));
        assertEquals(88.5, balance(alice));
        assertEquals(1, count(bob, Material.DIAMOND));
        assertEquals(2, count(alice, Material.DIAMOND));
        assertEquals(1, listing(0).getQuantity());

        // 80 taken from 88.5 leaves 8.5, below the 10.5 needed, so the sale is refused and bob
        // keeps his diamond.
        store.getCreditsManager().removeBalance(alice.getUniqueId(), "alice", 80);
        click(bob, 0, true);
        assertTrue(told(bob, "messages.owner-not-enough-credits"));
        assertEquals(1, count(bob, Material.DIAMOND));
    }

    @Test
    void ownerCollectsWhatWasSoldWhileOffline() throws Exception {
        startStore();
        Player alice = join("alice");
        publish(alice, Material.ENDER_PEARL, 1, "buy", "1");
        server.quit(alice);
        Player bob = join("bob");
        bob.getInventory().addItem(new ItemStack(Material.ENDER_PEARL));
        chat(bob, "/store");
        click(bob, 0, true);
        // The owner is offline, so the bought pearl is held on the listing as collected instead of
        // being delivered.
        assertEquals(1, listing(0).getCollected());

        join("alice");
        chat(alice, "/store");
        // A left click by the owner collects the held items. Once the buy quantity is used up and
        // nothing is left to collect, the listing is gone.
        click(alice, 0, false);
        assertTrue(told(alice, "messages.collect-success"));
        assertEquals(2, count(alice, Material.ENDER_PEARL));
        assertTrue(store.getStoreManager().getAll().isEmpty());
    }

    @Test
    void firstJoinGivesStartingCreditsOnce() throws Exception {
        startStore();
        Player alice = join("alice");
        assertEquals(100, balance(alice));
        publish(alice, Material.DIAMOND, 1, "sell", "20");
        server.quit(alice);
        join("alice");
        // Rejoining gives no new starting credits: 100 minus the 1 publish fee stays 99.
        assertEquals(99, balance(alice));
    }

    @Test
    void pointsMirrorsBalancesAndOpensItsGui() throws Exception {
        startStore();
        Player alice = join("alice");
        chat(alice, "/store");
        click(alice, 49, false);
        // Without Points, clicking the head only reports that it is unavailable.
        assertTrue(told(alice, "messages.points-unavailable"));

        load(Points.class);
        // Loading Points later copies Store's existing balance of 100 into it.
        assertEquals(100, Points.getInstance().getPointsManager().getPoints(alice.getUniqueId()));

        server.shutdown();
        // The new server uses the same folder. Points loads first and is set to 40, so Store takes
        // 40 from Points when it enables.
        startServer();
        output.reset();
        load(Points.class);
        Points.getInstance().getPointsManager().setPoints(alice.getUniqueId(), "alice", 40);
        startStore();
        assertTrue(out().contains("检测到 Points 插件"));
        assertEquals(40, store.getCreditsManager().getAccounts().iterator().next().getCredits());
        alice = join("alice");
        publish(alice, Material.DIAMOND, 1, "sell", "20");
        // With Points present, the publish fee of 1 (5% of 20) is taken from the Points balance.
        assertEquals(39, Points.getInstance().getPointsManager().getPoints(alice.getUniqueId()));
        chat(alice, "/store");
        click(alice, 49, false);
        // The head now opens the Points GUI, which here sends the balance as a message.
        assertTrue(out().contains("[alice] Points 积分：39"));
    }

    @Test
    void tabCompletesSubcommandsAndSellIds() throws Exception {
        startStore();
        Player alice = join("alice");
        publish(alice, Material.DIAMOND, 1, "sell", "1");
        publish(alice, Material.EMERALD, 1, "buy", "1");
        assertEquals(List.of("publish", "buy"), server.tabComplete(alice, "/store "));
        assertEquals(List.of("buy"), server.tabComplete(alice, "/store B"));
        // Only sell listings are offered, so buy listing 02 is left out.
        assertEquals(List.of("01"), server.tabComplete(alice, "/store buy "));
    }

    @Test
    void nothingLeavesTheStoreInventory() throws Exception {
        startStore();
        publish(join("alice"), Material.DIAMOND, 1, "sell", "1");
        Player bob = join("bob");
        chat(bob, "/store");
        Inventory gui = bob.getOpenInventory();
        // The clicks cover a listing, filler, the head and slot 60, which in a 54-slot view is in
        // the player's own inventory below. All are right clicks, so none is a purchase.
        for (int slot : new int[] {0, 1, 49, 60}) {
            click(bob, slot, true);
        }
        InventoryDragEvent drag = new InventoryDragEvent(bob, gui);
        server.getPluginManager().callEvent(drag);
        assertTrue(drag.isCancelled());
        for (int slot = 0; slot < 36; slot++) {
            assertNull(bob.getInventory().getItem(slot));
        }
        assertEquals(Material.DIAMOND, gui.getItem(0).getType());
    }
}
