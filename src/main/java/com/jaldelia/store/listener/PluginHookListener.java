/*
 * Waits for a plugin named Points, matched ignoring case, to enable, then asks the credits manager
 * to align local balances with it; the manager itself ignores any call after the first alignment.
 */
package com.jaldelia.store.listener;

import com.jaldelia.store.StorePlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;

public class PluginHookListener implements Listener {
    private final StorePlugin plugin;

    public PluginHookListener(StorePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        if (!"Points".equalsIgnoreCase(event.getPlugin().getName())) {
            return;
        }
        plugin.getCreditsManager().syncOnPointsAvailable();
    }
}
