/*
 * Stand-in for the server API's Player: a name with its offline-mode UUID, an inventory, the
 * inventory open to it, and messages printed as {@code [name] text}.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, OfflinePlayer {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private Inventory openInventory;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Null closes the open inventory. */
    public void openInventory(Inventory inventory) {
        this.openInventory = inventory;
    }

    /**
     * Null when nothing is open, unlike Bukkit, whose getOpenInventory returns an InventoryView
     * that shows the player's own crafting view when nothing else is open.
     */
    public Inventory getOpenInventory() {
        return openInventory;
    }

    @Override
    public void sendMessage(Component message) {
        server.getOut().println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public World getWorld() {
        return server.getWorld();
    }

    public Location getLocation() {
        return new Location();
    }
}
