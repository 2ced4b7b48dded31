/*
 * Handles the /syvelio command and its tab completion. With no arguments it prints help; otherwise
 * the first argument picks reload, status or key, matched case-insensitively. Reload and key both
 * stop the plugin's timers and change the configuration, then re-verify the license. They restart
 * the timers only on success and report the result to the sender. Status reads the plugin's
 * licensed flag, license details and live metrics.
 */
package dev.syvelio.plugin.commands;

import dev.syvelio.plugin.SyveLioPlugin;
import dev.syvelio.plugin.metrics.MetricsCollector;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class SyveLioCommand implements CommandExecutor, TabCompleter {

    private final SyveLioPlugin plugin;

    public SyveLioCommand(SyveLioPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Bare /syvelio prints the version from plugin.yml and a help list instead of running
        // anything.
        if (args.length == 0) {
            sender.sendMessage(ChatColor.GOLD + "SyveLio" + ChatColor.GRAY + " v" + plugin.getDescription().getVersion());
            sender.sendMessage(ChatColor.YELLOW + "/syvelio reload" + ChatColor.GRAY + " - Reload config & re-verify license");
            sender.sendMessage(ChatColor.YELLOW + "/syvelio status" + ChatColor.GRAY + " - Show current status");
            sender.sendMessage(ChatColor.YELLOW + "/syvelio key <key>" + ChatColor.GRAY + " - Set a new API key");
            return true;
        }

        // Lower-casing lets "RELOAD" or "Status" match; arguments after the first are ignored
        // except by the key subcommand.
        switch (args[0].toLowerCase()) {
            case "reload" -> handleReload(sender);
            case "status" -> handleStatus(sender);
            case "key" -> handleKey(sender, args);
            default -> sender.sendMessage(ChatColor.RED + "Unknown subcommand. Use /syvelio for help.");
        }

        // Returning true even for unknown subcommands stops Bukkit from echoing the plugin.yml
        // usage text, since this method already printed its own error.
        return true;
    }

    private void handleReload(CommandSender sender) {
        sender.sendMessage(ChatColor.YELLOW + "Reloading SyveLio configuration...");

        // The timers stay stopped if verification fails, so nothing is sent while the license is
        // rejected.
        plugin.stopTasks();

        plugin.getConfigManager().reload();
        plugin.getApiClient();

        sender.sendMessage(ChatColor.YELLOW + "Verifying license...");
        plugin.getLicenseManager().verify(result -> {
            if (result.success()) {
                plugin.setLicensed(true);
                plugin.startTasks();
                // runTask delivers the reply on the main server thread on a later tick, whichever
                // thread the verify callback runs on.
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ChatColor.GREEN + "License verified! Server: " + result.serverName()));
            } else {
                plugin.setLicensed(false);
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ChatColor.RED + "License verification failed: " + result.error()));
            }
        });
    }

    private void handleStatus(CommandSender sender) {
        MetricsCollector metrics = plugin.getMetricsCollector();

        sender.sendMessage(ChatColor.GOLD + "=== SyveLio Status ===");
        sender.sendMessage(ChatColor.GRAY + "Licensed: " + (plugin.isLicensed() ? ChatColor.GREEN + "Yes" : ChatColor.RED + "No"));

        // Server details appear only once the license manager holds a server name; until then only
        // the licensed flag and metrics are shown.
        if (plugin.getLicenseManager().getServerName() != null) {
            sender.sendMessage(ChatColor.GRAY + "Server: " + ChatColor.WHITE + plugin.getLicenseManager().getServerName()
                    + ChatColor.GRAY + " (ID: " + plugin.getLicenseManager().getServerId() + ")");
            sender.sendMessage(ChatColor.GRAY + "License Status: " + ChatColor.WHITE + plugin.getLicenseManager().getLicenseStatus());
        }

        sender.sendMessage(ChatColor.GRAY + "TPS: " + colorTps(metrics.getTps()));
        sender.sendMessage(ChatColor.GRAY + "RAM: " + ChatColor.WHITE + metrics.getRamUsage() + " MB");
        // CPU is shown with one decimal, so 12.345 prints as 12.3%.
        sender.sendMessage(ChatColor.GRAY + "CPU: " + ChatColor.WHITE + String.format("%.1f%%", metrics.getCpuUsage()));
        sender.sendMessage(ChatColor.GRAY + "Players: " + ChatColor.WHITE + metrics.getPlayerCount());
    }

    private void handleKey(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "Usage: /syvelio key <api_key>");
            return;
        }

        String newKey = args[1];
        sender.sendMessage(ChatColor.YELLOW + "Setting new API key...");

        plugin.stopTasks();

        // The new key is stored and written to config.yml before verification, so it stays saved
        // even when the check below fails.
        plugin.getConfigManager().setApiKey(newKey);

        sender.sendMessage(ChatColor.YELLOW + "Verifying new key...");
        plugin.getLicenseManager().verify(result -> {
            if (result.success()) {
                plugin.setLicensed(true);
                plugin.startTasks();
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ChatColor.GREEN + "New key verified! Server: " + result.serverName()));
            } else {
                plugin.setLicensed(false);
                plugin.getServer().getScheduler().runTask(plugin, () ->
                        sender.sendMessage(ChatColor.RED + "Key verification failed: " + result.error()));
            }
        });
    }

    /**
     * A value of 18 or more is green, 15 up to below 18 is yellow, and anything lower is red; for
     * example, 16.4 shows in yellow as 16.40.
     */
    private String colorTps(double tps) {
        String formatted = String.format("%.2f", tps);
        if (tps >= 18) return ChatColor.GREEN + formatted;
        if (tps >= 15) return ChatColor.YELLOW + formatted;
        return ChatColor.RED + formatted;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        // Only the first argument is completed: an empty prefix offers all three subcommands, and
        // "re" offers just reload.
        if (args.length == 1) {
            String partial = args[0].toLowerCase();
            for (String sub : List.of("reload", "status", "key")) {
                if (sub.startsWith(partial)) {
                    completions.add(sub);
                }
            }
        }
        return completions;
    }
}
