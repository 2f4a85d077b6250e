/*
 * Stand-in for the server API's static access point: each call goes to the one running stand-in
 * {@link Server}.
 */
package org.bukkit;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    private Bukkit() {
    }

    /**
     * A second server replaces the first here, unlike Bukkit, whose setServer throws when a server
     * is already set.
     */
    static void setServer(Server running) {
        server = running;
    }

    public static Server getServer() {
        return server;
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Player getPlayer(UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return server.getOfflinePlayerIfCached(name);
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return server.createInventory(holder, size, title);
    }
}
