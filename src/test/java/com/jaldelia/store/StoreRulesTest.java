/*
 * Checks the rules the store features rely on. These include how a handwritten store.yml is
 * repaired on load and how fees are clamped and amounts rounded half up. Local balances are kept
 * at zero or above, listing slots and pages are kept in range after a sell-out, and only matching
 * stacks from the same owner are stacked. Most checks start Store, change config or data directly,
 * and then act through the server. The rounding checks call AmountUtil directly.
 */
package com.jaldelia.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaldelia.store.data.StoreListing;
import com.jaldelia.store.manager.CreditsManager;
import com.jaldelia.store.manager.StoreManager;
import com.jaldelia.store.util.AmountUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: loading store.yml, fees and rounding, balances, slots and stacking. */
class StoreRulesTest extends ServerTestBase {

    @Test
    void loadingStoreYmlRepairsWhatItCan() throws Exception {
        // Alice joins before Store starts, so her balance comes only from the file written below.
        Player alice = join("alice");
        File data = new File(server.getPluginsFolder(), "Store/store.yml");
        data.getParentFile().mkdirs();
        // Repairs expected on load: the balance '-5' becomes 0, the account with a non-UUID key is
        // dropped, and the sword's type comes from ItemStack-name. The quantity "many" becomes 1
        // and the price 12.345 becomes 12.35. The owner name "ghost" matches no known player, so
        // that listing has no owner UUID, and because it has no item-id it is given "02".
        Files.writeString(data.toPath(), String.join("\n",
                "next-id: '3'",
                "credits:",
                "  " + alice.getUniqueId() + ":",
                "    player-ID: alice",
                "    balance: '-5'",
                "  not-a-uuid:",
                "    balance: '7'",
                "'0':",
                "  player-ID: alice",
                "  item-id: '07'",
                "  ItemStack-name: Diamond Sword",
                "  ItemStack-data: bm90IGFuIGl0ZW0=",
                "  quantity: many",
                "  Credits: '12.345'",
                "'1':",
                "  player-ID: ghost",
                "  ItemStack-name: Emerald",
                ""));
        startStore();

        StoreManager listings = store.getStoreManager();
        assertEquals(1, store.getCreditsManager().getAccounts().size());
        assertEquals(0, balance(alice));
        StoreListing sword = listings.getAll().get(0);
        assertEquals(alice.getUniqueId(), sword.getOwnerUuid());
        assertEquals(Material.DIAMOND_SWORD, sword.getItemStack().getType());
        assertEquals(1, sword.getQuantity());
        assertEquals(12.35, sword.getCredits());
        StoreListing ghost = listings.getAll().get(1);
        assertNull(ghost.getOwnerUuid());
        assertEquals("02", ghost.getItemId());

        Player bob = join("bob");
        chat(bob, "/store buy 02");
        // A listing with no owner UUID cannot be bought.
        assertTrue(told(bob, "messages.listing-owner-unknown"));
        store.getCreditsManager().addBalance(alice.getUniqueId(), "alice", 10);
        publish(alice, Material.STONE, 1, "sell", "1");
        // The stored next-id of 3 is below the loaded id 07, so the new listing gets 08.
        assertEquals("08", listings.getAll().get(2).getItemId());
    }

    @Test
    void feesAreClampedAndAmountsRoundHalfUp() throws Exception {
        // Half up from the decimal form: 2.675 becomes 2.68 and 1.005 becomes 1.01.
        assertEquals(2.68, AmountUtil.round(2.675));
        assertEquals(1.01, AmountUtil.round(1.005));
        // 0.049 rounds to 0.05, and 1e7 prints in full rather than in exponent form.
        assertEquals(List.of("50", "2.5", "0.05", "10000000"), List.of(AmountUtil.format(50),
                AmountUtil.format(2.50), AmountUtil.format(0.049), AmountUtil.format(1e7)));

        startStore();
        store.getConfig().set("fees.publish-percent", -5);
        store.getConfig().set("fees.purchase-percent", 150);
        Player alice = join("alice");
        // A publish fee of -5% is clamped to 0, so alice keeps 100.
        publish(alice, Material.DIAMOND, 2, "sell", "0.35");
        assertEquals(100, balance(alice));
        Player bob = join("bob");
        chat(bob, "/store buy 01");
        // The 150% fee is clamped to 100%: 0.35 plus 0.35 is 0.70, leaving 99.3.
        assertEquals(99.3, balance(bob));

        store.getConfig().set("fees.purchase-percent", 5);
        chat(bob, "/store buy 01");
        // A 5% fee on 0.35 is 0.0175, so the rounded cost is 0.37, leaving 98.93.
        assertEquals(98.93, balance(bob));
    }

    @Test
    void localBalancesNeverGoNegative() throws Exception {
        startStore();
        Player alice = join("alice");
        CreditsManager credits = store.getCreditsManager();
        // Removing more than the balance is refused and the balance is unchanged.
        assertFalse(credits.removeBalance(alice.getUniqueId(), "alice", 100.01));
        assertEquals(100, balance(alice));
        // A negative removal reports success but leaves the balance unchanged.
        assertTrue(credits.removeBalance(alice.getUniqueId(), "alice", -5));
        assertEquals(100, balance(alice));
        // Adding -500 to 100 stops at 0 instead of going negative.
        assertEquals(0, credits.addBalance(alice.getUniqueId(), "alice", -500));
    }

    @Test
    void soldOutListingsCloseTheirGapAndPagesStayInBounds() throws Exception {
        startStore();
        store.getConfig().set("settings.items-per-page", 2);
        Player alice = join("alice");
        publish(alice, Material.DIAMOND, 1, "sell", "1");
        publish(alice, Material.EMERALD, 1, "sell", "1");
        publish(alice, Material.ENDER_PEARL, 1, "sell", "1");
        StoreManager listings = store.getStoreManager();
        // Three listings at 2 per page make 2 pages.
        assertEquals(2, listings.getPageCount());

        chat(join("bob"), "/store buy 01");
        List<StoreListing> left = listings.getAll();
        // Selling out 01 moves the remaining listings to slots 0 and 1 while their ids stay 02 and
        // 03.
        assertEquals(List.of(0, 1), left.stream().map(StoreListing::getSlot).toList());
        assertEquals(List.of("02", "03"), left.stream().map(StoreListing::getItemId).toList());
        assertEquals(1, listings.getPageCount());
        // Page 1 is now past the end and is empty, and page -1 is clamped to page 0.
        assertTrue(listings.getPage(1).isEmpty());
        assertEquals("02", listings.getPage(-1).get(0).getItemId());
    }

    @Test
    void onlyTheSameOwnersSimilarItemStacks() throws Exception {
        startStore();
        Player alice = join("alice");
        publish(alice, Material.DIAMOND, 1, "sell", "1");
        ItemStack named = new ItemStack(Material.DIAMOND);
        ItemMeta meta = named.getItemMeta();
        meta.customName(Component.text("闪亮"));
        named.setItemMeta(meta);
        publish(alice, named, "sell", "1");
        publish(join("bob"), Material.DIAMOND, 1, "sell", "1");
        // The plain diamonds from alice stack to 3. The custom-named diamond and bob's diamond
        // stay separate at 1 each.
        publish(alice, Material.DIAMOND, 2, "sell", "1");

        List<StoreListing> all = store.getStoreManager().getAll();
        assertEquals(List.of(3, 1, 1), all.stream().map(StoreListing::getQuantity).toList());
    }

    @Test
    void storeCommandNeedsAPlayer() throws Exception {
        startStore();
        List<Component> received = new ArrayList<>();
        CommandSender console = new CommandSender() {
            @Override
            public String getName() {
                return "CONSOLE";
            }

            @Override
            public void sendMessage(Component message) {
                received.add(message);
            }
        };
        // Running /store from a sender that is not a player yields exactly the player-only
        // message, and nothing else.
        store.getCommand("store").execute(console, "store", new String[0]);
        assertEquals(List.of(store.getMessages().message("messages.player-only", Map.of())), received);
    }
}
