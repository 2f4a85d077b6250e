package com.jaldelia.store;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs Store in the stand-in server, loaded from its own code source as the server loads it.
 */
abstract class ServerTestBase {
    @TempDir
    Path folder;
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    Server server;
    StorePlugin store;

    @BeforeEach
    void startServer() {
        // Autoflush is on, so anything the server prints is in the buffer as soon as out() is
        // called.
        server = new Server(folder.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    Plugin load(Class<?> mainClass) throws Exception {
        Plugin plugin = server.getPluginManager().loadPlugin(
                new File(mainClass.getProtectionDomain().getCodeSource().getLocation().toURI()));
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    StorePlugin startStore() throws Exception {
        store = (StorePlugin) load(StorePlugin.class);
        return store;
    }

    /**
     * The new server reuses the same temp folder, so store.yml and config written before shutdown
     * are what the restarted Store loads.
     */
    void restart() throws Exception {
        server.shutdown();
        startServer();
        startStore();
    }

    Player join(String name) {
        Player player = server.join(name);
        // One tick after each action lets work the plugin scheduled for the next tick finish
        // before the caller asserts.
        server.tick(1);
        return player;
    }

    void chat(Player player, String text) {
        server.chat(player, text);
        server.tick(1);
    }

    void click(Player player, int slot, boolean right) {
        server.click(player, slot, right);
        server.tick(1);
    }

    /** Puts the stack in the player's hand, then publishes it through /store publish and chat. */
    void publish(Player player, ItemStack held, String mode, String price) {
        // The chat order follows the publish session: the command first, then the mode, then the
        // price.
        player.getInventory().setItem(0, held);
        chat(player, "/store publish");
        chat(player, mode);
        chat(player, price);
    }

    void publish(Player player, Material material, int amount, String mode, String price) {
        publish(player, new ItemStack(material, amount), mode, price);
    }

    double balance(Player player) {
        return store.getCreditsManager().getBalance(player.getUniqueId(), player.getName());
    }

    int count(Player player, Material material) {
        int total = 0;
        // Only the 36 storage slots are counted, so armor and off-hand items are ignored.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            total += item != null && item.getType() == material ? item.getAmount() : 0;
        }
        return total;
    }

    String out() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Whether the player was sent the config text at path, with any values for its placeholders. */
    boolean told(Player player, String path) {
        // The message is built with no placeholders, so its %name% tokens remain. Each piece
        // between tokens is quoted and the pieces are joined with a lazy wildcard. For example,
        // "余额：%balance%" becomes the quoted "余额：" followed by .*?. The limit of -1 keeps a
        // trailing empty piece.
        String text = PlainTextComponentSerializer.plainText().serialize(store.getMessages().message(path, Map.of()));
        String pattern = Arrays.stream(text.split("%[a-z]+%", -1)).map(Pattern::quote).collect(Collectors.joining(".*?"));
        // Lines sent to a player appear in the output after "[name] ", so this prefix ties the
        // match to that player.
        return Pattern.compile(Pattern.quote("[" + player.getName() + "] ") + pattern).matcher(out()).find();
    }
}
