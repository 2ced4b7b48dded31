/*
 * Sends a keep-alive post with the API key and online player count to heartbeat.php each time the
 * scheduler runs it, but only while the plugin is licensed. The reply handler resets the failure
 * count on 200, revokes the license and stops the tasks on 401 or 403, and otherwise counts
 * failures to limit warnings.
 */
package dev.syvelio.plugin.network;

import dev.syvelio.plugin.SyveLioPlugin;
import dev.syvelio.plugin.config.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Heartbeat task that sends a minimal keep-alive ping with the current player count.
 */
public class HeartbeatTask extends BukkitRunnable {

    private final SyveLioPlugin plugin;
    private final ApiClient apiClient;
    private final ConfigManager configManager;
    private int consecutiveFailures = 0;

    public HeartbeatTask(SyveLioPlugin plugin, ApiClient apiClient, ConfigManager configManager) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.configManager = configManager;
    }

    @Override
    public void run() {
        if (!plugin.isLicensed()) {
            return;
        }

        int players = Bukkit.getOnlinePlayers().size();

        String body = String.format(
                "{\"api_key\":\"%s\",\"player_count\":%d}",
                escapeJson(configManager.getApiKey()),
                players
        );

        String url = configManager.getApiUrl() + "/heartbeat.php";

        apiClient.postAsync(url, body, (statusCode, responseBody) -> {
            if (statusCode == 200) {
                consecutiveFailures = 0;
                if (configManager.isDebug()) {
                    plugin.getLogger().info("[Heartbeat] OK (players: " + players + ")");
                }
            } else if (statusCode == 401 || statusCode == 403) {
                plugin.getLogger().warning("[Heartbeat] Authentication failed (HTTP " + statusCode + "). Stopping tasks.");
                plugin.setLicensed(false);
                // The reply arrives on the HTTP client's thread, so stopTasks is handed to the
                // server's main thread with runTask.
                plugin.getServer().getScheduler().runTask(plugin, plugin::stopTasks);
            } else {
                consecutiveFailures++;
                // Failures one to three are logged with the body, the fourth logs one notice, and
                // later ones stay silent until a 200 resets the count; 401 and 403 do not count.
                if (consecutiveFailures <= 3) {
                    plugin.getLogger().warning("[Heartbeat] Failed (HTTP " + statusCode + "): " + responseBody);
                } else if (consecutiveFailures == 4) {
                    plugin.getLogger().warning("[Heartbeat] Repeated failures. Suppressing further warnings.");
                }
            }
        });
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
