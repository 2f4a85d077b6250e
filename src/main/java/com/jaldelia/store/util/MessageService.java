/*
 * Turns config paths into chat text. The text is read from the plugin's config, falling back to
 * the path itself. Placeholder keys are then replaced literally, and &-style color codes are
 * parsed into an Adventure Component. send wraps these steps for any CommandSender.
 */
package com.jaldelia.store.util;

import com.jaldelia.store.StorePlugin;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;

/**
 * 从 config.yml 读取界面与消息文本，替换占位符并解析 &amp; 颜色代码。
 */
public class MessageService {
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final StorePlugin plugin;

    public MessageService(StorePlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A missing key shows the path itself, so the gap is visible in game.
     */
    public Component message(String path, Map<String, String> placeholders) {
        return color(apply(plugin.getConfig().getString(path, path), placeholders));
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Map.of());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        sender.sendMessage(message(path, placeholders));
    }

    /**
     * These lines come back exactly as stored: no placeholders are replaced and no colors are
     * parsed, so the caller must run apply and color itself.
     */
    public List<String> rawLines(String path) {
        return plugin.getConfig().getStringList(path);
    }

    public String apply(String text, Map<String, String> placeholders) {
        String result = text;
        // Keys are plain substrings, such as "%amount%", and not patterns. A key missing from the
        // text is skipped without error.
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public Component color(String text) {
        return LEGACY.deserialize(text);
    }
}
