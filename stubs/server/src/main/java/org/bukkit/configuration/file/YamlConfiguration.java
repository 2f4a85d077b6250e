/*
 * Stand-in for the server API's YamlConfiguration, on SnakeYAML.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.bukkit.Bukkit;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {

    private static Yaml yaml() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setAllowUnicode(true);
        options.setWidth(Integer.MAX_VALUE);
        return new Yaml(options);
    }

    @Override
    public String saveToString() {
        Map<String, Object> map = toMap();
        return map.isEmpty() ? "" : yaml().dump(map);
    }

    /** Throws when the text is not YAML or its top level is not a map. */
    @Override
    public void loadFromString(String contents) throws IOException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (YAMLException ex) {
            throw new IOException("YAML 无效：" + ex.getMessage(), ex);
        }
        if (loaded != null && !(loaded instanceof Map<?, ?>)) {
            throw new IOException("YAML 顶层不是映射");
        }
        for (String key : getKeys(false)) {
            set(key, null);
        }
        if (loaded != null) {
            ((Map<?, ?>) loaded).forEach((key, value) -> set(String.valueOf(key), value));
        }
    }

    /** An empty configuration when the file is missing or unreadable; the error is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            try {
                config.load(file);
            } catch (IOException ex) {
                Bukkit.getServer().getLogger().severe("无法读取 " + file + "：" + ex.getMessage());
            }
        }
        return config;
    }
}
