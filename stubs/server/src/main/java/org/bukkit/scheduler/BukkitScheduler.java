/*
 * Stand-in for the server API's BukkitScheduler, driven by {@link #tick()}: 20 ticks a second.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    /** Runs on the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /** A period of 0 runs once. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(nextId++, plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public void cancelTask(int taskId) {
        tasks.removeIf(task -> task.taskId == taskId);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.owner == plugin);
    }

    /** One tick: runs every task due by now, in the order they were scheduled. */
    public void tick() {
        currentTick++;
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.dueTick > currentTick || !tasks.contains(task)) {
                continue;
            }
            if (task.period > 0) {
                task.dueTick += task.period;
            } else {
                tasks.remove(task);
            }
            try {
                task.runnable.run();
            } catch (RuntimeException ex) {
                Bukkit.getServer().getLogger().log(Level.SEVERE, "任务 " + task.taskId + " 出错", ex);
            }
        }
    }
}
