/*
 * Stand-in for the server API's Listener: a class whose {@link EventHandler} methods get events.
 */
package org.bukkit.event;

public interface Listener {
}
