/*
 * Stand-in for the server API's Location: the place of a player in its world.
 */
package org.bukkit;

public class Location {
    private final World world;

    public Location(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
