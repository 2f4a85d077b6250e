/*
 * Stand-in for the server API's PluginManager: loads plug-ins from jars or folders through their
 * own plugin.yml, enables and disables them, and calls {@code @EventHandler} methods by priority.
 */
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A concrete class here; in the server API PluginManager is an interface, implemented by the
 * server.
 */
public class PluginManager {
    private record Registration(Plugin plugin, Listener listener, Method method, EventPriority priority) {
    }

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public Plugin[] getPlugins() {
        return plugins.values().toArray(new Plugin[0]);
    }

    /** A file of a jar or a folder, or null when it has none. */
    public static InputStream openEntry(File source, String name) {
        try {
            if (source.isDirectory()) {
                File file = new File(source, name);
                return file.isFile() ? new FileInputStream(file) : null;
            }
            try (ZipFile zip = new ZipFile(source)) {
                var entry = zip.getEntry(name);
                return entry == null ? null : new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes());
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    private static PluginMeta readMeta(File source) {
        try (InputStream in = openEntry(source, "plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException(source + " 中没有 plugin.yml");
            }
            YamlConfiguration yml = new YamlConfiguration();
            yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return new PluginMeta(yml);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /** Loads a plug-in from a jar or a folder, without enabling it. */
    public Plugin loadPlugin(File source) {
        PluginMeta meta = readMeta(source);
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()},
                    PluginManager.class.getClassLoader());
            JavaPlugin plugin = (JavaPlugin) Class.forName(meta.getMainClass(), true, loader)
                    .getDeclaredConstructor().newInstance();
            plugin.init(server, meta, source);
            plugins.put(meta.getName(), plugin);
            server.getLogger().info("已加载插件 " + meta.getName() + " " + meta.getVersion());
            return plugin;
        } catch (IOException | ReflectiveOperationException ex) {
            throw new IllegalStateException("无法加载插件 " + source + "：" + ex, ex);
        }
    }

    /** Loads every jar in the folder, then enables them, each after the plug-ins it soft-depends on. */
    public void loadPlugins(File folder) {
        File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        List<PluginMeta> pending = new ArrayList<>();
        Map<String, File> sources = new LinkedHashMap<>();
        for (File jar : jars == null ? new File[0] : jars) {
            PluginMeta meta = readMeta(jar);
            pending.add(meta);
            sources.put(meta.getName(), jar);
        }
        pending.sort(Comparator.comparing(PluginMeta::getName));
        List<Plugin> ordered = new ArrayList<>();
        while (!pending.isEmpty()) {
            // Order follows only softdepend, with ties and cycles broken by name; the server API
            // also orders by depend and loadbefore and refuses a plug-in whose depend is missing.
            PluginMeta next = pending.stream()
                    .filter(meta -> pending.stream().noneMatch(other -> meta.getPluginSoftDependencies().contains(other.getName())))
                    .findFirst().orElse(pending.get(0));
            pending.remove(next);
            ordered.add(loadPlugin(sources.get(next.getName())));
        }
        // Loading and enabling happen together here; the server API's loadPlugins only loads and
        // returns the plug-ins, and the server enables them later.
        ordered.forEach(this::enablePlugin);
    }

    /** A plug-in whose onEnable throws is disabled again. */
    public void enablePlugin(Plugin plugin) {
        JavaPlugin javaPlugin = (JavaPlugin) plugin;
        try {
            javaPlugin.setEnabled(true);
        } catch (RuntimeException ex) {
            server.getLogger().log(Level.SEVERE, "启用插件 " + plugin.getName() + " 时出错", ex);
            disablePlugin(plugin);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    /** Calls onDisable, then drops the plug-in's listeners and tasks. */
    public void disablePlugin(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (RuntimeException ex) {
            server.getLogger().log(Level.SEVERE, "停用插件 " + plugin.getName() + " 时出错", ex);
        }
        registrations.removeIf(registration -> registration.plugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /** Disables every plug-in, the last loaded first. */
    public void disablePlugins() {
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found; the server API also registers non-public @EventHandler
        // methods, and refuses to register for a plug-in that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                registrations.add(new Registration(plugin, listener, method, handler.priority()));
            }
        }
        registrations.sort(Comparator.comparing(Registration::priority));
    }

    /** Calls each handler of the event's type, LOWEST first; a handler's error is logged. */
    public void callEvent(Event event) {
        for (Registration registration : List.copyOf(registrations)) {
            if (!registration.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                registration.method().invoke(registration.listener(), event);
            } catch (InvocationTargetException ex) {
                server.getLogger().log(Level.SEVERE, "处理 " + event.getClass().getSimpleName() + " 时出错", ex.getCause());
            } catch (IllegalAccessException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }
}
