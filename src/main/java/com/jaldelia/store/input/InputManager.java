/*
 * Runs a chat-driven publishing dialogue for each player. startSession stores a copy of the held
 * item and schedules a timeout; handleInput then reads the mode, and then the price, from later
 * messages. Once a valid price arrives, the session is removed, its timeout cancelled, and the
 * item, mode and price are passed to the trade manager's publish. Sessions live in a concurrent
 * map keyed by player UUID.
 */
package com.jaldelia.store.input;

import com.jaldelia.store.StorePlugin;
import com.jaldelia.store.data.StoreListing;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tracks per-player publishing sessions.
 */
public class InputManager {

    private final StorePlugin plugin;
    private final Map<UUID, InputSession> sessions = new ConcurrentHashMap<>();

    public InputManager(StorePlugin plugin) {
        this.plugin = plugin;
    }

    public void startSession(Player player, ItemStack heldItem) {
        // Silently replaces any earlier session and cancels its timeout so that timeout cannot
        // fire later.
        cancelSession(player.getUniqueId(), false);
        // The clone keeps later changes to the player's held stack from altering what gets
        // published.
        InputSession session = new InputSession(heldItem.clone());
        sessions.put(player.getUniqueId(), session);

        // Multiplies by 20 ticks per second, so a timeout of 30 becomes 600 ticks.
        long timeoutTicks = plugin.getInputTimeout() * 20L;
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The identity check makes the task act only if this exact session is still the
            // player's current one.
            if (sessions.get(player.getUniqueId()) == session) {
                sessions.remove(player.getUniqueId());
                // The player is looked up again by UUID because they may have logged out before
                // the timeout fires.
                Player online = Bukkit.getPlayer(player.getUniqueId());
                if (online != null) {
                    plugin.getMessages().send(online, "messages.cancelled");
                }
            }
        }, timeoutTicks);
        session.setTimeoutTaskId(task.getTaskId());

        plugin.getMessages().send(player, "messages.input-mode");
    }

    public boolean hasSession(UUID playerUuid) {
        return sessions.containsKey(playerUuid);
    }

    /**
     * Returns false only when the player has no session. Otherwise the input is consumed and true
     * is returned, even when it was invalid. The cancel words are checked, ignoring case, before
     * the state is looked at.
     */
    public boolean handleInput(Player player, String raw) {
        InputSession session = sessions.get(player.getUniqueId());
        if (session == null) {
            return false;
        }

        String input = raw == null ? "" : raw.trim();
        if (input.equalsIgnoreCase("cancel") || input.equalsIgnoreCase("取消")) {
            cancelSession(player.getUniqueId(), true);
            return true;
        }

        switch (session.getState()) {
            case AWAIT_MODE -> handleModeInput(player, session, input);
            case AWAIT_PRICE -> handlePriceInput(player, session, input);
            default -> {
            }
        }
        return true;
    }

    public void cancelSession(UUID playerUuid, boolean notify) {
        InputSession session = sessions.remove(playerUuid);
        if (session == null) {
            return;
        }
        if (session.getTimeoutTaskId() != -1) {
            Bukkit.getScheduler().cancelTask(session.getTimeoutTaskId());
        }
        if (notify) {
            Player online = Bukkit.getPlayer(playerUuid);
            if (online != null) {
                plugin.getMessages().send(online, "messages.cancelled");
            }
        }
    }

    public void clearAll() {
        for (InputSession session : sessions.values()) {
            if (session.getTimeoutTaskId() != -1) {
                Bukkit.getScheduler().cancelTask(session.getTimeoutTaskId());
            }
        }
        sessions.clear();
    }

    private void handleModeInput(Player player, InputSession session, String input) {
        StoreListing.Mode mode = parseMode(input);
        if (mode == null) {
            plugin.getMessages().send(player, "messages.invalid-mode");
            return;
        }
        session.setMode(mode);
        session.setState(InputSession.State.AWAIT_PRICE);
        plugin.getMessages().send(player, "messages.input-price");
    }

    private void handlePriceInput(Player player, InputSession session, String input) {
        Double price = parsePrice(input);
        if (price == null) {
            plugin.getMessages().send(player, "messages.invalid-price");
            return;
        }
        // The session is removed and its timeout cancelled before publish, so a repeated message
        // is not handled as a second price.
        sessions.remove(player.getUniqueId());
        if (session.getTimeoutTaskId() != -1) {
            Bukkit.getScheduler().cancelTask(session.getTimeoutTaskId());
        }
        plugin.getTradeManager().publish(player, session.getHeldItem(), session.getMode(), price);
    }

    private StoreListing.Mode parseMode(String input) {
        // English keywords ignore case, while the Chinese ones must match exactly.
        if (input.equalsIgnoreCase("sell") || input.equals("出售")) {
            return StoreListing.Mode.SELL;
        }
        if (input.equalsIgnoreCase("buy") || input.equals("收购")) {
            return StoreListing.Mode.BUY;
        }
        return null;
    }

    private Double parsePrice(String input) {
        try {
            double value = Double.parseDouble(input);
            // Rejects NaN, infinity, zero and negatives. Any form Double.parseDouble accepts, such
            // as "1e3", passes as 1000.
            return Double.isFinite(value) && value > 0 ? value : null;
        } catch (NumberFormatException ex) {
            return null;
        }
    }
}
