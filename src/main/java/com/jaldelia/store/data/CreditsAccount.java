package com.jaldelia.store.data;

import java.util.UUID;

/**
 * 玩家的积分账户，每个玩家一条记录。
 */
public class CreditsAccount {

    /**
     * Fixed key of the account; playerId can change and is written back on save.
     */
    private final UUID uuid;
    private String playerId;
    /**
     * Saved as balance; on load it is rounded and never below 0.
     */
    private double credits;

    public CreditsAccount(UUID uuid, String playerId, double credits) {
        this.uuid = uuid;
        this.playerId = playerId;
        this.credits = credits;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public double getCredits() {
        return credits;
    }

    public void setCredits(double credits) {
        this.credits = credits;
    }
}
