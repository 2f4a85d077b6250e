/*
 * Stand-in for the server API's FileConfiguration: a configuration read from and written to a
 * UTF-8 file.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws IOException;

    public void save(File file) throws IOException {
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException {
        loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
    }
}
