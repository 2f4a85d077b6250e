/*
 * Holds one player's publishing progress: the item copy, the current step (mode first, then
 * price), the chosen mode and the id of the scheduled timeout task.
 */
package com.jaldelia.store.input;

import com.jaldelia.store.data.StoreListing;

import org.bukkit.inventory.ItemStack;

/**
 * Represents the player's current publishing workflow.
 */
public class InputSession {

    public enum State {
        AWAIT_MODE,
        AWAIT_PRICE
    }

    private final ItemStack heldItem;
    private State state = State.AWAIT_MODE;
    /**
     * Stays null until a mode has been parsed during the AWAIT_MODE step.
     */
    private StoreListing.Mode mode;
    /**
     * -1 means no timeout task has been recorded; InputManager skips cancellation in that case.
     */
    private int timeoutTaskId = -1;

    public InputSession(ItemStack heldItem) {
        this.heldItem = heldItem;
    }

    public ItemStack getHeldItem() {
        return heldItem;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public StoreListing.Mode getMode() {
        return mode;
    }

    public void setMode(StoreListing.Mode mode) {
        this.mode = mode;
    }

    public int getTimeoutTaskId() {
        return timeoutTaskId;
    }

    public void setTimeoutTaskId(int timeoutTaskId) {
        this.timeoutTaskId = timeoutTaskId;
    }
}
