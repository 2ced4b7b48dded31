// Stand-in for the Minecraft server's Bukkit API, which no registry here serves: only what the plugin uses.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitScheduler;

/** Static access to the one running server. */
public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    /**
     * Replaces freely; Bukkit refuses a second server.
     */
    static void setServer(Server running) {
        server = running;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static Collection<? extends CommandSender> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
