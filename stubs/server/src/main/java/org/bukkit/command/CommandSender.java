/*
 * Stand-in for the server API's CommandSender: whoever types a command.
 */
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    String getName();

    void sendMessage(Component message);
}
