/*
 * Holds one player's credit balance and last known name, both changeable, under a UUID fixed at
 * construction.
 */
package com.jaldelia.store.data;

import java.util.UUID;

/**
 * 玩家的积分账户，每个玩家一条记录。
 */
public class CreditsAccount {

    /**
     * Fixed key of the account; playerName can change and is written back on save.
     */
    private final UUID uuid;
    private String playerName;
    /**
     * Not checked here; values read by StoreStorage.loadAll are rounded and non-negative, but the
     * setter accepts any double.
     */
    private double credits;

    public CreditsAccount(UUID uuid, String playerName, double credits) {
        this.uuid = uuid;
        this.playerName = playerName;
        this.credits = credits;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public double getCredits() {
        return credits;
    }

    public void setCredits(double credits) {
        this.credits = credits;
    }
}
