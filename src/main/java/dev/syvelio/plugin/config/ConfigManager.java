/*
 * Loads plugin settings from config.yml into fields, applying defaults and minimum intervals, and
 * saves API key changes back to the file. The constructor writes the bundled default file if none
 * exists and then calls reload, so the getters are filled as soon as the object exists. reload can
 * be called again to re-read the file from disk.
 */
package dev.syvelio.plugin.config;

import dev.syvelio.plugin.SyveLioPlugin;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final SyveLioPlugin plugin;

    private String apiKey;
    private String apiUrl;
    private int telemetryInterval;
    private int heartbeatInterval;
    private boolean debug;

    private static final String DEFAULT_API_URL = "https://syvelio.example/api";
    private static final int DEFAULT_TELEMETRY_INTERVAL = 30;
    private static final int DEFAULT_HEARTBEAT_INTERVAL = 60;
    private static final boolean DEFAULT_DEBUG = false;

    public ConfigManager(SyveLioPlugin plugin) {
        this.plugin = plugin;
        plugin.saveDefaultConfig();
        reload();
    }

    public void reload() {
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        this.apiKey = config.getString("api_key", "");
        this.apiUrl = config.contains("api_url") ? config.getString("api_url") : DEFAULT_API_URL;
        // Values below the floors are raised: a telemetry_interval of 5 becomes 10 seconds and a
        // heartbeat_interval of 20 becomes 30. A missing key falls back to 30 or 60.
        this.telemetryInterval = config.contains("telemetry_interval") ? Math.max(10, config.getInt("telemetry_interval")) : DEFAULT_TELEMETRY_INTERVAL;
        this.heartbeatInterval = config.contains("heartbeat_interval") ? Math.max(30, config.getInt("heartbeat_interval")) : DEFAULT_HEARTBEAT_INTERVAL;
        this.debug = config.contains("debug") ? config.getBoolean("debug") : DEFAULT_DEBUG;

        // Ensure no trailing slash
        if (this.apiUrl.endsWith("/")) {
            this.apiUrl = this.apiUrl.substring(0, this.apiUrl.length() - 1);
        }
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
        // Setting the value in the loaded config and saving it keeps the key across a later
        // reload, which re-reads the file.
        plugin.getConfig().set("api_key", apiKey);
        plugin.saveConfig();
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public int getTelemetryInterval() {
        return telemetryInterval;
    }

    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public boolean isDebug() {
        return debug;
    }
}
