// Stand-in for the Minecraft server's Bukkit API, which no registry here serves: only what the plugin uses.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks by ticks, 20 a second: each tick() is one tick of the server's main thread, which runs the
 * synchronous tasks due and hands the asynchronous ones to a pool.
 */
public class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Scheduler-Async");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    /** Runs the task once on the main thread at the next tick. */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        // Plugin ignored; servers refuse disabled plugins' tasks.
        return schedule(task, false, 1, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, false, delay, period);
    }

    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, true, delay, period);
    }

    /** The tasks that are neither cancelled nor done. */
    public List<BukkitTask> getPendingTasks() {
        return tasks.stream().filter(task -> !task.isCancelled()).toList();
    }

    private BukkitTask schedule(Runnable runnable, boolean async, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, async, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances one tick and runs the tasks that are due. */
    public void tick() {
        long tick = ++currentTick;
        for (BukkitTask task : tasks) {
            if (task.isCancelled()) {
                tasks.remove(task);
            } else if (task.nextTick <= tick) {
                if (task.period > 0) {
                    task.nextTick = tick + task.period;
                } else {
                    tasks.remove(task);
                }
                if (task.async) {
                    asyncPool.execute(task.runnable);
                } else {
                    // An exception here escapes tick(); the server logs it instead.
                    task.runnable.run();
                }
            }
        }
    }
}
