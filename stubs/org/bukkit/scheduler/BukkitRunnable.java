// Stand-in for the Minecraft server's Bukkit API, which no registry here serves: only what the plugin uses.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/** A task that schedules itself and can cancel its own later runs. */
public abstract class BukkitRunnable implements Runnable {

    private BukkitTask task;

    public synchronized BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, long delay, long period) {
        task = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
        return task;
    }

    public synchronized void cancel() {
        // Unscheduled gives NullPointerException; Bukkit throws IllegalStateException.
        task.cancel();
    }
}
