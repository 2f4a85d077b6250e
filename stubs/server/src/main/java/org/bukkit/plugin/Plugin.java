/*
 * Stand-in for the server API's Plugin: a loaded plug-in, by name.
 */
package org.bukkit.plugin;

public interface Plugin {
    String getName();

    boolean isEnabled();
}
