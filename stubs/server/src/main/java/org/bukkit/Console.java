/*
 * Start of the stand-in server: loads every plug-in jar in ./plugins, then reads console lines
 * that act as players. One tick runs after each line; end of input or {@code stop} disables every
 * plug-in.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Time moves only with input: each command line advances the scheduler by one tick, and wait
 * advances it by 20 ticks per requested second all at once, whereas a running Paper server ticks
 * about 20 times a second on its own clock, and its console runs server commands rather than
 * acting as players.
 */
public final class Console {
    private static final String HELP = "命令：join <玩家> | quit <玩家> | give <玩家> <物品> [数量] | hold <玩家> <0-8>"
            + " | chat <玩家> <文本> | tab <玩家> <文本> | click <玩家> <格子> [left|right] | show <玩家>"
            + " | inv <玩家> | load <jar> | wait <秒> | stop";

    private final Server server;
    private final PrintStream out;

    private Console(Server server) {
        this.server = server;
        this.out = server.getOut();
    }

    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        Server server = new Server(new File("."), out);
        server.getPluginManager().loadPlugins(server.getPluginsFolder());
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line.strip());
            try {
                // The tail of a line is kept as typed, so "tab" sees a trailing space.
                console.run(line.stripLeading().split("\\s+", 3));
            } catch (RuntimeException ex) {
                out.println("出错：" + ex);
            }
            server.tick(1);
        }
        server.shutdown();
    }

    private void run(String[] words) {
        String verb = words[0].toLowerCase(Locale.ROOT);
        if (words.length < 2) {
            out.println(HELP);
            return;
        }
        if (verb.equals("join")) {
            server.join(words[1]);
            return;
        }
        if (verb.equals("load")) {
            server.getPluginManager().enablePlugin(server.getPluginManager().loadPlugin(new File(words[1])));
            return;
        }
        if (verb.equals("wait")) {
            server.tick(20 * Integer.parseInt(words[1]));
            return;
        }
        Player player = server.getPlayerExact(words[1]);
        if (player == null) {
            out.println("玩家不在线：" + words[1]);
            return;
        }
        String rest = words.length > 2 ? words[2] : "";
        switch (verb) {
            case "quit" -> server.quit(player);
            case "give" -> give(player, rest.split("\\s+"));
            case "hold" -> player.getInventory().setHeldItemSlot(Integer.parseInt(rest.trim()));
            case "chat" -> server.chat(player, rest);
            case "tab" -> out.println(String.join(" ", server.tabComplete(player, rest)));
            case "click" -> server.click(player, Integer.parseInt(rest.split("\\s+")[0]), rest.strip().endsWith("right"));
            case "show" -> print(player.getOpenInventory());
            case "inv" -> print(player.getInventory());
            default -> out.println(HELP);
        }
    }

    private void give(Player player, String[] args) {
        Material material = Material.matchMaterial(args[0]);
        if (material == null || !material.isItem()) {
            out.println("未知物品：" + args[0]);
            return;
        }
        int amount = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        for (ItemStack left : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), left);
        }
    }

    private void print(Inventory inventory) {
        if (inventory == null) {
            out.println("没有打开任何界面");
            return;
        }
        PlainTextComponentSerializer plain = PlainTextComponentSerializer.plainText();
        out.println(inventory.getTitle() == null ? "背包" : plain.serialize(inventory.getTitle()));
        StringBuilder hidden = new StringBuilder();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            ItemMeta meta = item == null ? null : item.getItemMeta();
            if (meta != null && meta.isHideTooltip()) {
                hidden.append(' ').append(slot);
            } else if (item != null) {
                StringBuilder line = new StringBuilder(slot + ": " + item.getType() + " x" + item.getAmount());
                if (meta != null && meta.customName() != null) {
                    line.append(" \"").append(plain.serialize(meta.customName())).append('"');
                }
                if (meta != null) {
                    meta.lore().forEach(lore -> line.append(" | ").append(plain.serialize(lore)));
                }
                out.println(line);
            }
        }
        if (hidden.length() > 0) {
            out.println("隐藏提示的填充物：" + hidden.toString().trim());
        }
    }
}
