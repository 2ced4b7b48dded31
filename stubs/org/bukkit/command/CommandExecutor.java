// Stand-in for the Minecraft server's Bukkit API, which no registry here serves: only what the plugin uses.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
