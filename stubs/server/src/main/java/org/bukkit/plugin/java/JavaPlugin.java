/*
 * Stand-in for the server API's JavaPlugin: a plug-in's main class, with its plugin.yml, data
 * folder plugins/&lt;name&gt;, config.yml, logger and commands.
 */
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Here setEnabled is public; in the server API it is protected.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginMeta meta;
    private File file;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Called by the stand-in's PluginManager right after it creates the plug-in. */
    public final void init(Server server, PluginMeta meta, File file) {
        this.server = server;
        this.meta = meta;
        this.file = file;
        this.dataFolder = new File(server.getPluginsFolder(), meta.getName());
        this.logger = server.createLogger(meta.getName());
        ConfigurationSection section = meta.getCommands();
        for (String name : section.getKeys(false)) {
            // Only names are keyed, not plugin.yml aliases, which the server API's getCommand also
            // finds.
            commands.put(name.toLowerCase(Locale.ROOT),
                    new PluginCommand(name, section.getString(name + ".usage", "/" + name)));
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Enabling calls onEnable, disabling onDisable, each only on a change. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return meta.getName();
    }

    public final PluginMeta getPluginMeta() {
        return meta;
    }

    public final Server getServer() {
        return server;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** A file of the plug-in's own jar or folder, or null. */
    public InputStream getResource(String name) {
        return PluginManager.openEntry(file, name);
    }

    /** Copies config.yml out of the plug-in's jar or folder when the data folder has none. */
    public void saveDefaultConfig() {
        File target = new File(dataFolder, "config.yml");
        if (target.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            // Nothing happens when the jar lacks config.yml; the server API throws
            // IllegalArgumentException then.
            if (in != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(in, target.toPath());
            }
        } catch (IOException ex) {
            logger.severe("无法保存默认配置：" + ex.getMessage());
        }
        config = null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            // Unlike the server API, no defaults come from the jar's config.yml.
            config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        }
        return config;
    }
}
