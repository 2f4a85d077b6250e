/*
 * Captures chat from players who have an open input session and passes its plain text to the input
 * manager instead of letting it go out as chat. The event is cancelled on the thread that fires
 * it, and the input is handled later on the main server thread.
 */
package com.jaldelia.store.listener;

import com.jaldelia.store.StorePlugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class ChatInputListener implements Listener {
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();

    private final StorePlugin plugin;

    public ChatInputListener(StorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority makes this handler run before the other listeners of the event, so they
     * already see the message cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getInputManager().hasSession(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        String input = PLAIN.serialize(event.message());
        // AsyncChatEvent can fire off the main thread, so handleInput is scheduled with runTask,
        // using the player and text captured here.
        Bukkit.getScheduler().runTask(plugin, () -> plugin.getInputManager().handleInput(player, input));
    }
}
