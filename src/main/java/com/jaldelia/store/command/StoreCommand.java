/*
 * Routes the /store command and its tab completion. A console sender gets the player-only message.
 * With no arguments the player's store GUI opens. "publish" hands the main-hand stack to the input
 * manager, which starts a chat session. "buy <id> [amount]" checks the amount and passes the raw
 * id to the trade manager. Any other argument shape returns false. Tab completion offers the
 * subcommands first, then the ids of SELL listings, keeping those whose lowercase form starts with
 * the lowercase last argument.
 */
package com.jaldelia.store.command;

import com.jaldelia.store.StorePlugin;
import com.jaldelia.store.data.StoreListing;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /store 打开商店，/store publish 发布手中物品，/store buy &lt;编号&gt; [数量] 按编号购买。
 */
public class StoreCommand implements CommandExecutor, TabCompleter {
    /**
     * The order here is the order tab completion shows, so "/store " completes to publish, then
     * buy.
     */
    private static final List<String> SUBCOMMANDS = List.of("publish", "buy");

    private final StorePlugin plugin;

    public StoreCommand(StorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returning false makes the server send the usage from plugin.yml.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check comes first, so a console never reaches the GUI, the input manager or a
        // trade.
        if (!(sender instanceof Player player)) {
            plugin.getMessages().send(sender, "messages.player-only");
            return true;
        }
        if (args.length == 0) {
            plugin.getGui().open(player);
            return true;
        }
        String sub = args[0].toLowerCase(Locale.ROOT);
        // "publish" followed by extra words does not match here and ends in the usage reply.
        if (sub.equals("publish") && args.length == 1) {
            ItemStack held = player.getInventory().getItemInMainHand();
            // An empty main hand is an air stack, so no session starts for it.
            if (held.getType().isAir()) {
                plugin.getMessages().send(player, "messages.empty-hand");
            } else {
                plugin.getInputManager().startSession(player, held);
            }
            return true;
        }
        if (sub.equals("buy") && (args.length == 2 || args.length == 3)) {
            // The amount defaults to 1 when it is left out. Text that is not a whole int, such as
            // "1.5" or "abc", comes back as -1.
            int amount = args.length == 3 ? parseAmount(args[2]) : 1;
            // A negative amount would pay the buyer, so anything but a whole number above 0 is refused.
            if (amount <= 0) {
                // args[2] always exists here, because an amount of 0 or less can only come from
                // the three-argument form.
                plugin.getMessages().send(player, "messages.invalid-amount", Map.of("%amount%", args[2]));
                return true;
            }
            // The id is passed exactly as typed, for example "01", and matching it to a listing is
            // left to the trade manager.
            plugin.getTradeManager().purchase(player, args[1], amount);
            return true;
        }
        return false;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> options = new ArrayList<>();
        if (args.length == 1) {
            options.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("buy")) {
            for (StoreListing listing : plugin.getStoreManager().getAll()) {
                if (listing.getMode() == StoreListing.Mode.SELL) {
                    options.add(listing.getItemId());
                }
            }
        }
        // The last argument is the word being typed. For "/store B" the prefix is "b", which keeps
        // only "buy".
        String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(prefix));
        return options;
    }

    /**
     * Surrounding spaces are trimmed, so " 3 " gives 3. Decimals, text and values beyond int
     * range, such as "99999999999", all give -1.
     */
    private int parseAmount(String raw) {
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ex) {
            return -1;
        }
    }
}
