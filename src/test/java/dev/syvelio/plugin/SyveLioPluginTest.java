package dev.syvelio.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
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
        test = new TestServer(plugins, null);

        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            assertEquals(new String(bundled.readAllBytes()), Files.readString(test.configFile.toPath()));
        }
        // Logged before onEnable returned, so no request was made.
        assertTrue(test.logs.contains("License verification failed: No API key configured"), test.logs.toString());
        assertEquals("SyveLio plugin enabled.", test.logs.get(test.logs.size() - 1));
        assertFalse(test.plugin.isLicensed());
    }

    @Test
    void commandShowsHelpStatusAndRejectsUnknownSubcommands() throws Exception {
        test = new TestServer(plugins, null);

        List<String> help = test.command();
        assertEquals("SyveLio v1.0", help.get(0));
        assertEquals(4, help.size());

        List<String> status = test.command("STATUS");
        assertEquals("=== SyveLio Status ===", status.get(0));
        assertEquals("Licensed: No", status.get(1));
        assertEquals("TPS: 20.00", status.get(2));
        assertTrue(status.get(3).matches("RAM: \\d+ MB"), status.get(3));
        assertTrue(status.get(4).matches("CPU: \\d+[.,]\\d%"), status.get(4));
        assertEquals("Players: 0", status.get(5));

        assertEquals(List.of("Unknown subcommand. Use /syvelio for help."), test.command("foo"));
    }

    @Test
    void tabCompletionOffersFirstArgumentMatchesOnly() throws Exception {
        test = new TestServer(plugins, null);
        var command = test.server.getPluginCommand("syvelio");

        assertEquals(List.of("reload"), command.tabComplete(null, "syvelio", new String[]{"RE"}));
        assertEquals(List.of("reload", "status", "key"), command.tabComplete(null, "syvelio", new String[]{""}));
        assertEquals(List.of(), command.tabComplete(null, "syvelio", new String[]{"key", "k"}));
    }

    @Test
    void disablingCancelsTheRunningTasks() throws Exception {
        test = new TestServer(plugins, null);
        int metricsTasks = test.server.getScheduler().getPendingTasks().size();

        test.plugin.setLicensed(true);
        test.plugin.startTasks();
        test.plugin.startTasks();
        assertEquals(metricsTasks + 2, test.server.getScheduler().getPendingTasks().size());

        test.plugin.onDisable();
        assertEquals(metricsTasks, test.server.getScheduler().getPendingTasks().size());
    }
}
