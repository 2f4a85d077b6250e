/*
 * Cancels any command typed by a player who has an open input session, but only while the plugin's
 * block-chat-and-commands option is on, and sends that player a message saying why.
 */
package com.jaldelia.store.listener;

import com.jaldelia.store.StorePlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandBlockListener implements Listener {
    private final StorePlugin plugin;

    public CommandBlockListener(StorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority makes this handler run before the other handlers of the event, so they see
     * the command already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (!plugin.isBlockChatAndCommands()) {
            return;
        }
        if (!plugin.getInputManager().hasSession(event.getPlayer().getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        plugin.getMessages().send(event.getPlayer(), "messages.input-blocked-command");
    }
}
