/*
 * Stand-in for the server API's Event; here every event can be cancelled, and the server reads
 * that back for the events where the real one does.
 */
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
