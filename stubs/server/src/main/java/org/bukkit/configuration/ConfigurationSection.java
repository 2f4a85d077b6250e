/*
 * Stand-in for the server API's ConfigurationSection: values under dotted paths, keys always
 * strings, kept in file order.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Only the section's own keys; deep listing is not supported here. */
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored, unlike Bukkit, which with true also lists nested keys as
        // dotted paths.
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1)) : null;
    }

    /** Null removes the value; a map becomes a section. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else if (value instanceof Map<?, ?> map) {
                ConfigurationSection child = new ConfigurationSection();
                map.forEach((key, inner) -> child.set(String.valueOf(key), inner));
                values.put(path, child);
            } else {
                values.put(path, value);
            }
            return;
        }
        String head = path.substring(0, dot);
        if (values.get(head) instanceof ConfigurationSection child) {
            child.set(path.substring(dot + 1), value);
        } else if (value != null) {
            values.put(head, new ConfigurationSection());
            set(path, value);
        }
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** The text of any plain value, numbers included. */
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            // Every item is turned into text here, null and maps included, unlike Bukkit, whose
            // getStringList keeps only strings and primitive wrappers and skips other items.
            list.forEach(item -> result.add(String.valueOf(item)));
        }
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /** The section as nested maps, for writing out. */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((key, value) -> map.put(key,
                value instanceof ConfigurationSection child ? child.toMap() : value));
        return map;
    }
}
