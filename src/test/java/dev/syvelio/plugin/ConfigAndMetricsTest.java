package dev.syvelio.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.syvelio.plugin.config.ConfigManager;
import dev.syvelio.plugin.metrics.MetricsCollector;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigAndMetricsTest {

    @TempDir
    File plugins;

    private TestServer test;

    @AfterEach
    void close() {
        test.close();
    }

    @Test
    void missingKeysTakeDefaultsAndIntervalsKeepTheirFloors() throws Exception {
        test = new TestServer(plugins, "other: 1\n");
        ConfigManager config = test.plugin.getConfigManager();
        assertEquals("", config.getApiKey());
        assertEquals("https://syvelio.example/api", config.getApiUrl());
        assertEquals(30, config.getTelemetryInterval());
        assertEquals(60, config.getHeartbeatInterval());
        assertFalse(config.isDebug());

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
        assertTrue(slow > 10 && slow < 17, "TPS " + slow);

        // 100 ticks at once would be far above 20.
        test.ticks(100);
        assertEquals(20.0, metrics.getTps());
    }

    @Test
    void playerCountComesFromTheServer() throws Exception {
        test = new TestServer(plugins, null);
        test.server.getOnlinePlayers().add(message -> { });
        test.server.getOnlinePlayers().add(message -> { });

        test.server.tick();

        assertEquals(2, test.plugin.getMetricsCollector().getPlayerCount());
    }
}
