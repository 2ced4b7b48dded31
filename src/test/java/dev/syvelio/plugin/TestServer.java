package dev.syvelio.plugin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.bukkit.ChatColor;
import org.bukkit.Server;

/** The plugin loaded from plugin.yml on the server stand-in, with what it says to its sender and its log. */
final class TestServer implements AutoCloseable {

    final Server server;
    final SyveLioPlugin plugin;
    final File configFile;
    final List<String> messages = new CopyOnWriteArrayList<>();
    final List<String> logs = new CopyOnWriteArrayList<>();
    /**
     * Keeps the raw message of each record, without level or formatting.
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logs.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** Enables the plugin, with config.yml written first when one is given. */
    TestServer(File pluginsFolder, String config) throws Exception {
        // Also becomes the server that Bukkit's static calls reach, replacing any earlier one.
        server = new Server(pluginsFolder);
        plugin = (SyveLioPlugin) server.loadPlugin();
        configFile = new File(pluginsFolder, "SyveLio/config.yml");
        if (config != null) {
            // Written before onEnable, so the bundled config.yml is not copied over it.
            writeConfig(config);
        }
        // Attached before onEnable so the start-up lines are caught.
        plugin.getLogger().addHandler(handler);
        plugin.onEnable();
    }

    void writeConfig(String config) throws Exception {
        configFile.getParentFile().mkdirs();
        Files.writeString(configFile.toPath(), config);
    }

    /** Runs /syvelio with these arguments as the server does and returns what it answered at once. */
    List<String> command(String... args) {
        messages.clear();
        server.getPluginCommand("syvelio").execute(message -> messages.add(ChatColor.stripColor(message)), "syvelio", args);
        // A copy, so messages that arrive later leave the answer unchanged.
        return List.copyOf(messages);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** Ticks until the condition holds, as the server's main thread would, for at most ten seconds. */
    void tickUntil(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each tick; the 10 ms pause lets work on other threads
        // land.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; messages " + messages + ", log " + logs);
            }
            server.tick();
        }
    }

    @Override
    public void close() {
        // Loggers are shared by name, so without removal this handler would keep collecting in
        // later tests.
        plugin.getLogger().removeHandler(handler);
    }
}
