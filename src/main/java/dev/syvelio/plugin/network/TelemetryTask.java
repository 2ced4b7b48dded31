/*
 * Reads TPS, heap RAM, CPU load, player count and the bandwidth delta from MetricsCollector and
 * posts them with the API key to telemetry.php while the plugin is licensed. Replies are handled
 * as in the heartbeat: 200 resets the failure count, 401 or 403 revokes the license and stops the
 * tasks on the main thread, and other codes count toward limited warnings.
 */
package dev.syvelio.plugin.network;

import dev.syvelio.plugin.SyveLioPlugin;
import dev.syvelio.plugin.config.ConfigManager;
import dev.syvelio.plugin.metrics.MetricsCollector;

import java.util.Locale;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Sends telemetry data to the telemetry endpoint of the configured API.
 */
public class TelemetryTask extends BukkitRunnable {

    private final SyveLioPlugin plugin;
    private final ApiClient apiClient;
    private final MetricsCollector metrics;
    private final ConfigManager configManager;
    /**
     * Counts this task's failures apart from the heartbeat's own counter.
     */
    private int consecutiveFailures = 0;

    public TelemetryTask(SyveLioPlugin plugin, ApiClient apiClient,
                         MetricsCollector metrics, ConfigManager configManager) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.metrics = metrics;
        this.configManager = configManager;
    }

    @Override
    public void run() {
        if (!plugin.isLicensed()) {
            return;
        }

        // TPS comes rounded to two places and capped at 20; CPU is a 0 to 100 percentage with 0
        // when unreadable, so the %.2f below writes 37.5 as 37.50.
        double tps = metrics.getTps();
        long ram = metrics.getRamUsage();
        double cpu = metrics.getCpuUsage();
        int players = metrics.getPlayerCount();
        // Reading the delta moves the collector's baseline, so each interval's bytes are reported
        // once and a failed post does not resend them. bw[0] is bytes in and bw[1] bytes out,
        // neither below 0.
        long[] bw = metrics.getBandwidthDelta();

        // Locale.ROOT keeps '.' as the decimal separator so the JSON stays valid
        String body = String.format(Locale.ROOT,
                "{" +
                "\"api_key\":\"%s\"," +
                "\"tps\":%.2f," +
                "\"ram_usage\":%d," +
                "\"cpu_usage\":%.2f," +
                "\"player_count\":%d," +
                "\"bandwidth_in\":%d," +
                "\"bandwidth_out\":%d" +
                "}",
                escapeJson(configManager.getApiKey()),
                tps,
                ram,
                cpu,
                players,
                bw[0],
                bw[1]
        );

        String url = configManager.getApiUrl() + "/telemetry.php";

        apiClient.postAsync(url, body, (statusCode, responseBody) -> {
            if (statusCode == 200) {
                consecutiveFailures = 0;
                if (configManager.isDebug()) {
                    plugin.getLogger().info("[Telemetry] Sent: TPS=" + tps +
                            " RAM=" + ram + "MB CPU=" + cpu + "% Players=" + players);
                }
            } else if (statusCode == 401 || statusCode == 403) {
                plugin.getLogger().warning("[Telemetry] Authentication failed (HTTP " + statusCode + "). Stopping tasks.");
                plugin.setLicensed(false);
                // The handler runs on the HTTP client's thread; runTask moves stopTasks onto the
                // server's main thread.
                plugin.getServer().getScheduler().runTask(plugin, plugin::stopTasks);
            } else {
                consecutiveFailures++;
                if (consecutiveFailures <= 3) {
                    plugin.getLogger().warning("[Telemetry] Failed (HTTP " + statusCode + "): " + responseBody);
                } else if (consecutiveFailures == 4) {
                    plugin.getLogger().warning("[Telemetry] Repeated failures. Suppressing further warnings.");
                }
            }
        });
    }

    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
