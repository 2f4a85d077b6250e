/*
 * Stand-in for Paper's PluginMeta: what a plug-in's plugin.yml says of it.
 */
package io.papermc.paper.plugin.configuration;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PluginMeta {
    private final YamlConfiguration yml;

    public PluginMeta(YamlConfiguration yml) {
        this.yml = yml;
    }

    public String getName() {
        return yml.getString("name");
    }

    public String getVersion() {
        return yml.getString("version", "");
    }

    public String getMainClass() {
        return yml.getString("main");
    }

    public List<String> getPluginSoftDependencies() {
        return yml.getStringList("softdepend");
    }

    /** The {@code commands} section: each command's description and usage. */
    public ConfigurationSection getCommands() {
        ConfigurationSection commands = yml.getConfigurationSection("commands");
        return commands == null ? new ConfigurationSection() : commands;
    }
}
