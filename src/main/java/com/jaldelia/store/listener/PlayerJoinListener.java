/*
 * Keeps per-player state in step with connections: on join a credits account is created or its
 * stored name refreshed, and on quit any open input session is cancelled so it does not outlast
 * the player.
 */
package com.jaldelia.store.listener;

import com.jaldelia.store.StorePlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerJoinListener implements Listener {
    private final StorePlugin plugin;

    public PlayerJoinListener(StorePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.getCreditsManager().ensureAccount(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getInputManager().cancelSession(event.getPlayer().getUniqueId(), false);
    }
}
