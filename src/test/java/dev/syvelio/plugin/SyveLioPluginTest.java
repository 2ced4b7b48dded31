/*
 * Tests the plugin on its own, with no API server: what enabling writes and logs, the /syvelio
 * subcommands and tab completion, task cancellation on disable, config defaults and floors, and
 * the metrics collector's TPS, CPU and player readings. Each test builds its own TestServer over a
 * fresh folder and closes it afterwards. Time passes only when a test ticks the scheduler.
 */
package dev.syvelio.plugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvelio.plugin.config.ConfigManager;
import dev.syvelio.plugin.metrics.MetricsCollector;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SyveLioPluginTest {

    @TempDir
    File plugins;

    private TestServer test;

    @AfterEach
    void close() {
        test.close();
    }

    @Test
    void enablingWritesTheBundledConfigAndStaysUnlicensedWithThePlaceholderKey() throws Exception {
        // With no config given, enabling copies the bundled config.yml unchanged.
        test = new TestServer(plugins, null);

        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes()), Files.readString(test.configFile.toPath()));
        }
        // Logged before onEnable returned, so no request was made.
        assertTrue(test.logs.contains("License verification failed: No API key configured"), test.logs.toString());
        // The enable message comes last, after the licence failure.
        assertEquals("SyveLio plugin enabled.", test.logs.get(test.logs.size() - 1));
        assertFalse(test.plugin.isLicensed());
    }

    @Test
    void commandShowsHelpStatusAndRejectsUnknownSubcommands() throws Exception {
        test = new TestServer(plugins, null);

        List<String> help = test.command();
        assertEquals("SyveLio v1.0", help.get(0));
        // Help is the version line and three more.
        assertEquals(4, help.size());

        List<String> status = test.command("STATUS");
        assertEquals("=== SyveLio Status ===", status.get(0));
        assertEquals("Licensed: No", status.get(1));
        // No tick has run yet, and TPS shows 20.00.
        assertEquals("TPS: 20.00", status.get(2));
        assertTrue(status.get(3).matches("RAM: \\d+ MB"), status.get(3));
        // A comma or a point is allowed, as the decimal separator may follow the default locale.
        assertTrue(status.get(4).matches("CPU: \\d+[.,]\\d%"), status.get(4));
        assertEquals("Players: 0", status.get(5));

        assertEquals(List.of("Unknown subcommand. Use /syvelio for help."), test.command("foo"));
    }

    @Test
    void tabCompletionOffersFirstArgumentMatchesOnly() throws Exception {
        test = new TestServer(plugins, null);
        var command = test.server.getPluginCommand("syvelio");

        // Completion matches the start of the first argument, ignoring case. RE gives reload, an
        // empty string gives all three in order, and a second argument gives none.
        assertEquals(List.of("reload"), command.tabComplete(null, "syvelio", new String[]{"RE"}));
        assertEquals(List.of("reload", "status", "key"), command.tabComplete(null, "syvelio", new String[]{""}));
        assertEquals(List.of(), command.tabComplete(null, "syvelio", new String[]{"key", "k"}));
    }

    @Test
    void disablingCancelsTheRunningTasks() throws Exception {
        test = new TestServer(plugins, null);
        // The metrics collector's tasks are already pending from enable, licensed or not.
        int metricsTasks = test.server.getScheduler().getPendingTasks().size();

        test.plugin.setLicensed(true);
        test.plugin.startTasks();
        test.plugin.startTasks();
        // Two calls leave two more tasks, not four, so starting again does not add a second set.
        assertEquals(metricsTasks + 2, test.server.getScheduler().getPendingTasks().size());

        test.plugin.onDisable();
        // Disabling cancels only those two, and the count returns to the metrics tasks.
        assertEquals(metricsTasks, test.server.getScheduler().getPendingTasks().size());
    }

    @Test
    void missingKeysTakeDefaultsAndIntervalsKeepTheirFloors() throws Exception {
        // The file has no known key, so every getter falls back to its default.
        test = new TestServer(plugins, "other: 1\n");
        ConfigManager config = test.plugin.getConfigManager();
        assertEquals("", config.getApiKey());
        assertEquals("https://syvelio.example/api", config.getApiUrl());
        assertEquals(30, config.getTelemetryInterval());
        assertEquals(60, config.getHeartbeatInterval());
        assertFalse(config.isDebug());

        // Worked floors: interval 5 reads 10 and 0 reads 30, and the trailing slash is dropped.
        test.writeConfig("api_url: http://127.0.0.1:1/api/\ntelemetry_interval: 5\nheartbeat_interval: 0\ndebug: true\n");
        config.reload();
        assertEquals("http://127.0.0.1:1/api", config.getApiUrl());
        assertEquals(10, config.getTelemetryInterval());
        assertEquals(30, config.getHeartbeatInterval());
        assertTrue(config.isDebug());
    }

    @Test
    void setApiKeySurvivesAReload() throws Exception {
        test = new TestServer(plugins, null);
        ConfigManager config = test.plugin.getConfigManager();

        config.setApiKey("abc");
        // setApiKey writes the file, so reading the file again keeps the key.
        config.reload();

        assertEquals("abc", config.getApiKey());
        assertTrue(Files.readString(test.configFile.toPath()).contains("api_key: abc"));
    }

    @Test
    void tpsComesFromTheTickWindowCappedAtTwenty() throws Exception {
        test = new TestServer(plugins, null);
        MetricsCollector metrics = test.plugin.getMetricsCollector();

        // 100 ticks in at least 6 s: below 17 TPS.
        for (int i = 0; i < 100; i++) {
            test.server.tick();
            Thread.sleep(60);
        }
        double slow = metrics.getTps();
        // 100 ticks over at least 6 s is at most about 16.7 TPS. The lower bound leaves room for
        // sleeps that overrun.
        assertTrue(slow > 10 && slow < 17, "TPS " + slow);

        // 100 ticks at once would be far above 20.
        test.ticks(100);
        // After 100 ticks with no pause, the reading is held at the cap of exactly 20.
        assertEquals(20.0, metrics.getTps());
    }

    @Test
    void cpuUsageIsThisProcessLoadNotTheMachines() throws Exception {
        test = new TestServer(plugins, null);
        MetricsCollector metrics = test.plugin.getMetricsCollector();
        // This first reading is taken before the load changes, and its value is ignored.
        metrics.getCpuUsage();

        // Other processes keep every core busy while this one sleeps.
        List<Process> busy = new ArrayList<>();
        for (int i = 0; i < Runtime.getRuntime().availableProcessors(); i++) {
            // One endless shell loop runs per core, which needs an sh on the path.
            busy.add(new ProcessBuilder("sh", "-c", "while :; do :; done").start());
        }
        try {
            Thread.sleep(1500);
            double cpu = metrics.getCpuUsage();
            // The reading stays under 50 though every core is busy, as only this process's own
            // load counts.
            assertTrue(cpu < 50, "CPU " + cpu);
        } finally {
            busy.forEach(Process::destroy);
        }

        // This process keeps one core busy.
        long end = System.nanoTime() + 1_000_000_000L;
        double spin = 0;
        while (System.nanoTime() < end) {
            spin += Math.sqrt(spin + 1);
        }
        // spin is used in the message so the loop's work can't be dropped as unused.
        assertTrue(metrics.getCpuUsage() > 0, "spun " + spin);
    }

    @Test
    void firstBandwidthDeltaCountsNoTrafficFromBeforeTheStart() throws Exception {
        test = new TestServer(plugins, null);

        // The interface counters are first read on the twentieth tick.
        test.ticks(20);
        Thread.sleep(500);

        assertArrayEquals(new long[]{0, 0}, test.plugin.getMetricsCollector().getBandwidthDelta());
    }

    @Test
    void playerCountComesFromTheServer() throws Exception {
        test = new TestServer(plugins, null);
        test.server.getOnlinePlayers().add(message -> { });
        test.server.getOnlinePlayers().add(message -> { });

        // Ticks once so the collector's scheduled work has run before the count is read.
        test.server.tick();

        assertEquals(2, test.plugin.getMetricsCollector().getPlayerCount());
    }
}
