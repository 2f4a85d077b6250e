/*
 * Stand-in for the server API's BukkitTask: a scheduled run, due at a tick, repeated by a period.
 */
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public class BukkitTask {
    final int taskId;
    final Plugin owner;
    final Runnable runnable;
    final long period;
    long dueTick;

    BukkitTask(int taskId, Plugin owner, Runnable runnable, long dueTick, long period) {
        this.taskId = taskId;
        this.owner = owner;
        this.runnable = runnable;
        this.dueTick = dueTick;
        this.period = period;
    }

    public int getTaskId() {
        return taskId;
    }
}
