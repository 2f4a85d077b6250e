/*
 * Stand-in for the server API's World: the one world, where dropped items are only printed.
 */
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public class World {
    private final Server server;

    World(Server server) {
        this.server = server;
    }

    public void dropItemNaturally(Location location, ItemStack item) {
        server.getOut().println("[world] 掉落物品：" + item.getType() + " x" + item.getAmount());
    }
}
