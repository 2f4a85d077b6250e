/*
 * Stand-in for the game server: it hosts plug-ins, players, chat, commands and inventory clicks,
 * and prints what players would see to one stream. Tests and the {@link Console} drive it.
 */
package org.bukkit;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
    private final File folder;
    private final PrintStream out;
    private final Logger logger;
    private final PluginManager pluginManager;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final World world = new World(this);
    private final Map<String, Player> known = new LinkedHashMap<>();
    private final Map<UUID, Player> online = new LinkedHashMap<>();

    /** Plug-in data folders go under {@code folder/plugins}. */
    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.logger = createLogger("Server");
        this.pluginManager = new PluginManager(this);
        Bukkit.setServer(this);
    }

    public File getPluginsFolder() {
        return new File(folder, "plugins");
    }

    public PrintStream getOut() {
        return out;
    }

    public Logger getLogger() {
        return logger;
    }

    /** A logger that prints {@code [name/LEVEL] message} to the server's stream. */
    public Logger createLogger(String name) {
        Logger created = Logger.getAnonymousLogger();
        created.setUseParentHandlers(false);
        created.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + name + "/" + record.getLevel() + "] " + record.getMessage()
                        + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return created;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld() {
        return world;
    }

    public Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public Player getPlayerExact(String name) {
        Player player = known.get(name.toLowerCase(Locale.ROOT));
        return player != null && online.containsKey(player.getUniqueId()) ? player : null;
    }

    /** Knows every player who has joined since the server started. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Any size is accepted here, unlike Bukkit, which throws for a custom inventory whose size is
     * not a multiple of 9 between 9 and 54.
     */
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    public Player join(String name) {
        Player player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(this, name));
        if (online.putIfAbsent(player.getUniqueId(), player) == null) {
            out.println(player.getName() + " 加入了游戏");
            pluginManager.callEvent(new PlayerJoinEvent(player));
        }
        return player;
    }

    public void quit(Player player) {
        if (online.containsKey(player.getUniqueId())) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            online.remove(player.getUniqueId());
            player.openInventory(null);
            out.println(player.getName() + " 离开了游戏");
        }
    }

    /** Text that starts with / is a command; other text is chat, said aloud unless cancelled. */
    public void chat(Player player, String text) {
        if (text.startsWith("/")) {
            dispatchCommand(player, text);
            return;
        }
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            out.println("<" + player.getName() + "> " + text);
        }
    }

    private void dispatchCommand(Player player, String text) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        String[] words = event.getMessage().substring(1).trim().split("\\s+");
        PluginCommand command = findCommand(words[0]);
        if (command == null) {
            player.sendMessage(Component.text("未知命令：/" + words[0]));
            return;
        }
        try {
            command.execute(player, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException ex) {
            logger.severe("命令 /" + words[0] + " 出错：" + ex);
            player.sendMessage(Component.text("执行命令时发生内部错误。"));
        }
    }

    /** The completions of a partly typed {@code /label args}; the last argument may be empty. */
    public List<String> tabComplete(Player player, String text) {
        String line = text.startsWith("/") ? text.substring(1) : text;
        int space = line.indexOf(' ');
        PluginCommand command = space < 0 ? null : findCommand(line.substring(0, space));
        if (command == null) {
            return List.of();
        }
        return command.tabComplete(player, line.substring(0, space), line.substring(space + 1).split(" ", -1));
    }

    private PluginCommand findCommand(String label) {
        for (Plugin plugin : pluginManager.getPlugins()) {
            if (plugin.isEnabled() && plugin instanceof JavaPlugin javaPlugin) {
                PluginCommand command = javaPlugin.getCommand(label.toLowerCase(Locale.ROOT));
                if (command != null) {
                    return command;
                }
            }
        }
        return null;
    }

    /** A click on a raw slot of the open inventory; when not cancelled, the item there moves to the player. */
    public void click(Player player, int rawSlot, boolean rightClick) {
        Inventory top = player.getOpenInventory();
        if (top == null) {
            out.println(player.getName() + " 没有打开任何界面");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(player, top, rawSlot, rightClick);
        pluginManager.callEvent(event);
        ItemStack item = rawSlot >= 0 && rawSlot < top.getSize() ? top.getItem(rawSlot) : null;
        // A left and a right click alike move the whole stack straight into the player's inventory
        // here, while in the game a left click lifts the stack onto the cursor and a right click
        // lifts half of it.
        if (!event.isCancelled() && item != null) {
            top.setItem(rawSlot, null);
            player.getInventory().addItem(item);
        }
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
        }
    }

    /** Disables every plug-in, as the server does when it stops. */
    public void shutdown() {
        pluginManager.disablePlugins();
    }
}
