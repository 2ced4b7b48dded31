/*
 * Drives the plugin against SyveLioApiStandIn, an HTTP server on a free loopback port whose
 * licence endpoint always answers 403 and whose report endpoints record what they accept. Each
 * test writes its own config.yml, ticks the scheduler by hand and waits with tickUntil for answers
 * that arrive later. Licensed paths go through startLicensed, and 600 ticks are one run of a task
 * set to interval 30.
 */
package dev.syvelio.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import api.SyveLioApiStandIn;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plugin against the API stand-in on a free port of 127.0.0.1. */
class ApiTest {

    @TempDir
    File plugins;

    private SyveLioApiStandIn api;
    /**
     * Each test must set it, as stop() closes it after every test.
     */
    private TestServer test;

    @BeforeEach
    void startApi() throws Exception {
        api = new SyveLioApiStandIn(0);
    }

    @AfterEach
    void stop() {
        test.close();
        api.stop();
    }

    /**
     * The key is single-quoted so that an empty key stays an empty string rather than a YAML null.
     */
    private String config(String apiKey, String apiUrl, int telemetryInterval, int heartbeatInterval) {
        return "api_key: '" + apiKey + "'\napi_url: " + apiUrl + "\ntelemetry_interval: " + telemetryInterval
                + "\nheartbeat_interval: " + heartbeatInterval + "\n";
    }

    private String apiUrl() {
        return "http://127.0.0.1:" + api.getPort() + "/api";
    }

    /**
     * The port is released on return, so requests to this URL most likely find no listener, and
     * the plugin logs that as HTTP -1.
     */
    private static String closedPortUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/api";
        }
    }

    /** Behind the licence check, once the start-up verification has failed, as only a test may do. */
    private void startLicensed() throws InterruptedException {
        // Waiting first means the failed start-up result is already in before the licence is
        // forced on.
        test.tickUntil(() -> test.logs.stream().anyMatch(line -> line.startsWith("License verification failed: ")));
        test.plugin.setLicensed(true);
        test.plugin.startTasks();
    }

    /**
     * Includes the metrics collector's tasks, which are pending from enable on.
     */
    private int pendingTasks() {
        return test.server.getScheduler().getPendingTasks().size();
    }

    @Test
    void keySavesTheKeyAndReportsTheRefusal() throws Exception {
        test = new TestServer(plugins, config("vmc_your_key_here", apiUrl(), 30, 60));

        assertEquals(List.of("Usage: /syvelio key <api_key>"), test.command("key"));

        // license.php always answers 403; the answer comes after command() returns, and the sender
        // that command() passed still adds it to messages.
        test.command("key", "abc");
        test.tickUntil(() -> test.messages.contains("Key verification failed: Invalid API key"));
        assertTrue(Files.readString(test.configFile.toPath()).contains("api_key: abc"));
        assertEquals("abc", test.plugin.getConfigManager().getApiKey());
        assertFalse(test.plugin.isLicensed());
    }

    @Test
    void reloadTakesTheChangedConfigAndReportsTheRefusal() throws Exception {
        test = new TestServer(plugins, null);
        // Replaces the config that enabling wrote; here the URL ends in a slash.
        test.writeConfig(config("abc", apiUrl() + "/", 15, 45));

        test.command("reload");
        test.tickUntil(() -> test.messages.contains("License verification failed: Invalid API key"));
        // The trailing slash has been dropped.
        assertEquals(apiUrl(), test.plugin.getConfigManager().getApiUrl());
        assertEquals(15, test.plugin.getConfigManager().getTelemetryInterval());
        assertEquals(45, test.plugin.getConfigManager().getHeartbeatInterval());
    }

    @Test
    void anUnreachableApiFailsTheVerificationAtStartUp() throws Exception {
        test = new TestServer(plugins, config("abc", closedPortUrl(), 30, 60));

        // There is no sender at start-up, so the failure goes to the log.
        test.tickUntil(() -> test.logs.contains("License verification failed: HTTP -1"));
        assertFalse(test.plugin.isLicensed());
    }

    @Test
    void licensedTasksDeliverTelemetryAndHeartbeats() throws Exception {
        test = new TestServer(plugins, config("abc", apiUrl(), 30, 30));
        // Any sender in this list counts as a player.
        test.server.getOnlinePlayers().add(message -> { });
        startLicensed();

        test.ticks(600);
        test.tickUntil(() -> !api.telemetry.isEmpty() && !api.heartbeats.isEmpty());

        JsonObject telemetry = api.telemetry.get(0);
        assertEquals("abc", telemetry.get("api_key").getAsString());
        // Ticks far faster than 20 a second hold the TPS at its cap, so both sides read 20.0.
        assertEquals(test.plugin.getMetricsCollector().getTps(), telemetry.get("tps").getAsDouble());
        assertEquals(1, telemetry.get("player_count").getAsInt());
        assertTrue(telemetry.get("ram_usage").getAsLong() > 0);
        double cpu = telemetry.get("cpu_usage").getAsDouble();
        assertTrue(cpu >= 0 && cpu <= 100, "CPU " + cpu);
        assertTrue(telemetry.get("bandwidth_in").getAsLong() >= 0 && telemetry.get("bandwidth_out").getAsLong() >= 0);
        assertEquals(1, api.heartbeats.get(0).get("player_count").getAsInt());
        // Only one report arrives because the first run comes a full interval after startTasks,
        // not at once.
        assertEquals(1, api.telemetry.size());
    }

    @Test
    void anAuthenticationFailureUnlicensesAndStopsTheTasks() throws Exception {
        // The report endpoints answer 401 to an empty key.
        test = new TestServer(plugins, config("", apiUrl(), 30, 30));
        int metricsTasks = pendingTasks();
        startLicensed();

        test.ticks(600);
        // After the 401 both tasks are cancelled, leaving only the metrics tasks.
        test.tickUntil(() -> pendingTasks() == metricsTasks);
        assertFalse(test.plugin.isLicensed());
        assertTrue(test.logs.stream().anyMatch(line -> line.endsWith("Authentication failed (HTTP 401). Stopping tasks.")),
                test.logs.toString());
    }

    @Test
    void failuresInARowLogThreeWarningsThenOneNotice() throws Exception {
        test = new TestServer(plugins, config("abc", closedPortUrl(), 30, 30));
        startLicensed();

        for (int run = 1; run <= 5; run++) {
            test.ticks(600);
            // Per task the count goes 1, 2, 3, 4, 4: three warnings, one notice on the fourth
            // failure, and nothing on the fifth.
            int expected = Math.min(run, 4);
            test.tickUntil(() -> count("[Telemetry]") == expected && count("[Heartbeat]") == expected);
        }
        // The fifth check passes at once, so this pause lets its request end before the lines are
        // counted.
        Thread.sleep(500);

        for (String task : List.of("[Telemetry]", "[Heartbeat]")) {
            assertEquals(3, test.logs.stream().filter(line -> line.startsWith(task + " Failed (HTTP -1)")).count());
            assertEquals(List.of(task + " Repeated failures. Suppressing further warnings."),
                    test.logs.stream().filter(line -> line.startsWith(task + " Repeated")).toList());
        }
        // Failed connections, unlike a 401, keep the licence.
        assertTrue(test.plugin.isLicensed());
    }

    private long count(String task) {
        return test.logs.stream().filter(line -> line.startsWith(task)).count();
    }
}
