/*
 * Stand-in for the server API's PluginCommand: a command of plugin.yml and what runs it.
 */
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

public class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public PluginCommand(String name, String usage) {
        super(name, usage);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /** Runs the executor; when it returns false, the sender gets the usage. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor != null && executor.onCommand(sender, this, label, args)) {
            return true;
        }
        for (String line : getUsage().replace("<command>", label).split("\n")) {
            sender.sendMessage(Component.text(line));
        }
        return false;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
