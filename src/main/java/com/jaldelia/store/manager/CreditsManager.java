/*
 * Keeps per-player credit balances in a concurrent map keyed by UUID, filled by load and extended
 * on demand by ensureAccount. While the Points bridge is available, reads and writes go to it and
 * the local account only mirrors the value it returns. Otherwise the local account is the balance
 * itself: it is changed under a lock on that account, rounded and never taken below zero.
 * syncOnPointsAvailable performs its alignment at most once per manager instance.
 */
package com.jaldelia.store.manager;

import com.jaldelia.store.StorePlugin;
import com.jaldelia.store.data.CreditsAccount;
import com.jaldelia.store.data.StoreData;
import com.jaldelia.store.economy.PointsBridge;
import com.jaldelia.store.util.AmountUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public class CreditsManager {
    private final StorePlugin plugin;
    private final PointsBridge bridge;
    private final Map<UUID, CreditsAccount> accounts = new ConcurrentHashMap<>();
    /**
     * Set by the first alignment and never cleared, so later syncOnPointsAvailable calls return
     * early.
     */
    private boolean pointsAligned;

    public CreditsManager(StorePlugin plugin, PointsBridge bridge) {
        this.plugin = plugin;
        this.bridge = bridge;
    }

    /**
     * Replaces every account with those from the loaded data, keyed by each account's own UUID
     * rather than by the keys of the data map.
     */
    public void load(StoreData data) {
        accounts.clear();
        for (CreditsAccount account : data.getCredits().values()) {
            accounts.put(account.getUuid(), account);
        }
    }

    /**
     * An unknown UUID gets a new account with the configured starting credits. For a known one,
     * the name changes only when the new name is non-null, non-blank and different, so a null name
     * never erases a stored one.
     */
    public CreditsAccount ensureAccount(UUID uuid, String playerName) {
        CreditsAccount account = accounts.get(uuid);
        if (account == null) {
            account = new CreditsAccount(uuid, playerName, plugin.getStartingCredits());
            accounts.put(uuid, account);
            return account;
        }
        if (playerName != null && !playerName.isBlank() && !playerName.equals(account.getPlayerName())) {
            account.setPlayerName(playerName);
        }
        return account;
    }

    public double getBalance(UUID uuid, String playerName) {
        if (uuid == null) {
            return 0D;
        }
        if (bridge.isAvailable()) {
            double value = bridge.getPoints(uuid);
            // Copies the Points value into the local account so that saved data follows the
            // external balance.
            ensureAccount(uuid, playerName).setCredits(value);
            return value;
        }
        return ensureAccount(uuid, playerName).getCredits();
    }

    public double addBalance(UUID uuid, String playerName, double amount) {
        if (uuid == null) {
            return 0D;
        }
        if (bridge.isAvailable()) {
            double value = bridge.addPoints(uuid, playerName, amount);
            ensureAccount(uuid, playerName).setCredits(value);
            return value;
        }
        CreditsAccount account = ensureAccount(uuid, playerName);
        synchronized (account) {
            // Example: 5 credits plus an amount of -8 gives -3, which is clamped to 0, so a
            // negative amount can never push a local balance below zero.
            account.setCredits(Math.max(0D, AmountUtil.round(account.getCredits() + amount)));
            return account.getCredits();
        }
    }

    public boolean removeBalance(UUID uuid, String playerName, double amount) {
        // Zero or negative amounts count as success without touching any balance, even when the
        // UUID is null.
        if (amount <= 0D) {
            return true;
        }
        if (uuid == null) {
            return false;
        }
        if (bridge.isAvailable()) {
            boolean success = bridge.removePoints(uuid, amount);
            if (success) {
                // After a successful removal the mirror re-reads Points rather than subtracting
                // locally; on failure the local account is left as it was.
                ensureAccount(uuid, playerName).setCredits(bridge.getPoints(uuid));
            }
            return success;
        }
        CreditsAccount account = ensureAccount(uuid, playerName);
        synchronized (account) {
            // The balance check and the subtraction share the account lock, so two concurrent
            // removals cannot both spend the same credits; a short balance fails with no change.
            if (account.getCredits() < amount) {
                return false;
            }
            account.setCredits(Math.max(0D, AmountUtil.round(account.getCredits() - amount)));
            return true;
        }
    }

    public Collection<CreditsAccount> getAccounts() {
        return Collections.unmodifiableCollection(accounts.values());
    }

    public void syncOnPointsAvailable() {
        if (pointsAligned || !bridge.isAvailable()) {
            return;
        }
        pointsAligned = true;
        // A late-loaded Points plugin takes over the local balances; otherwise local balances follow Points.
        if (bridge.becameAvailableAfterStartup()) {
            for (CreditsAccount account : accounts.values()) {
                // Stores whatever setPoints returns, so the local value matches what Points
                // actually accepted.
                double value = bridge.setPoints(account.getUuid(), account.getPlayerName(), account.getCredits());
                account.setCredits(value);
            }
        } else {
            for (CreditsAccount account : accounts.values()) {
                account.setCredits(bridge.getPoints(account.getUuid()));
            }
        }
    }

    public boolean openPointsGui(Player player) {
        return bridge.openGui(player);
    }
}
