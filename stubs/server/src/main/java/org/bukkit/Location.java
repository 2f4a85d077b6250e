/*
 * Stand-in for the server API's Location: where a player stands; nothing reads it here.
 */
package org.bukkit;

public class Location {
}
