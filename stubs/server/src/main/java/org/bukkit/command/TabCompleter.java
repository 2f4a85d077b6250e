/*
 * Stand-in for the server API's TabCompleter: completes the last argument of a command.
 */
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
