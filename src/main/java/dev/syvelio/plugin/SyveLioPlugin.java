/*
 * Bootstraps the plugin: onEnable builds the config, API client, metrics collector and license
 * manager, wires up the /syvelio command, then asks the license manager to verify the key. Only a
 * successful result sets the licensed flag and starts the telemetry and heartbeat timers. The
 * command handler reuses stopTasks and startTasks to restart the timers after a reload or key
 * change. onDisable cancels the timers and shuts the API client down.
 */
package dev.syvelio.plugin;

import dev.syvelio.plugin.commands.SyveLioCommand;
import dev.syvelio.plugin.config.ConfigManager;
import dev.syvelio.plugin.license.LicenseManager;
import dev.syvelio.plugin.metrics.MetricsCollector;
import dev.syvelio.plugin.network.ApiClient;
import dev.syvelio.plugin.network.HeartbeatTask;
import dev.syvelio.plugin.network.TelemetryTask;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class SyveLioPlugin extends JavaPlugin {

    private ConfigManager configManager;
    private ApiClient apiClient;
    private LicenseManager licenseManager;
    private MetricsCollector metricsCollector;

    private TelemetryTask telemetryTask;
    private HeartbeatTask heartbeatTask;

    private boolean licensed = false;

    @Override
    public void onEnable() {
        // Initialize core components
        this.configManager = new ConfigManager(this);
        // ConfigManager is built first because its constructor loads the config file, and the API
        // client and license manager are both given it.
        this.apiClient = new ApiClient(configManager);
        this.metricsCollector = new MetricsCollector(this);
        this.licenseManager = new LicenseManager(this, apiClient, configManager);

        // Register command
        PluginCommand cmd = getCommand("syvelio");
        // getCommand returns null when the command is not declared in plugin.yml, and the plugin
        // then runs without a command handler.
        if (cmd != null) {
            SyveLioCommand executor = new SyveLioCommand(this);
            cmd.setExecutor(executor);
            cmd.setTabCompleter(executor);
        }

        // Verify license on startup
        getLogger().info("Verifying license...");
        // On failure no timers are started, so nothing is sent until a later reload or key command
        // verifies.
        licenseManager.verify(result -> {
            if (result.success()) {
                licensed = true;
                getLogger().info("License verified! Server: " + result.serverName() + " (ID: " + result.serverId() + ")");
                startTasks();
            } else {
                licensed = false;
                getLogger().warning("License verification failed: " + result.error());
                getLogger().warning("Set a valid API key with /syvelio key <key>");
            }
        });

        getLogger().info("SyveLio plugin enabled.");
    }

    @Override
    public void onDisable() {
        // Timers are cancelled before the client is shut down, so no further scheduled run starts
        // against a closed client.
        stopTasks();

        if (apiClient != null) {
            apiClient.shutdown();
        }

        getLogger().info("SyveLio plugin disabled.");
    }

    public void startTasks() {
        // Cancelling first stops repeated calls, such as one per reload, from leaving two timers
        // of each kind running.
        stopTasks();

        // Config intervals are in seconds and the scheduler counts ticks at 20 per second, so the
        // default 30-second telemetry interval becomes 600 ticks; the L suffix makes the product a
        // long.
        long telemetryTicks = configManager.getTelemetryInterval() * 20L;
        long heartbeatTicks = configManager.getHeartbeatInterval() * 20L;

        // Telemetry task
        telemetryTask = new TelemetryTask(this, apiClient, metricsCollector, configManager);
        // The interval is used as both initial delay and period, so the first send happens one
        // full interval after start, off the main server thread.
        telemetryTask.runTaskTimerAsynchronously(this, telemetryTicks, telemetryTicks);

        // Heartbeat task
        heartbeatTask = new HeartbeatTask(this, apiClient, configManager);
        heartbeatTask.runTaskTimerAsynchronously(this, heartbeatTicks, heartbeatTicks);

        if (configManager.isDebug()) {
            getLogger().info("Telemetry task started (every " + configManager.getTelemetryInterval() + "s)");
            getLogger().info("Heartbeat task started (every " + configManager.getHeartbeatInterval() + "s)");
        }
    }

    public void stopTasks() {
        if (telemetryTask != null) {
            telemetryTask.cancel();
            // Nulling the field makes a second stopTasks call a no-op and lets startTasks create a
            // fresh runnable, since a cancelled BukkitRunnable cannot be scheduled again.
            telemetryTask = null;
        }
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    // Getters
    public ConfigManager getConfigManager() {
        return configManager;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public LicenseManager getLicenseManager() {
        return licenseManager;
    }

    public MetricsCollector getMetricsCollector() {
        return metricsCollector;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public void setLicensed(boolean licensed) {
        this.licensed = licensed;
    }
}
