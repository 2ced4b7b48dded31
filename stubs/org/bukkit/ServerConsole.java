// Stand-in for the Minecraft server's console start, which no registry here serves: it loads the plugin,
// ticks 20 times a second and runs the commands typed at standard input.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class ServerConsole {

    private static final long TICK_NANOS = 50_000_000L;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%n");
        Server server = new Server(new File("plugins"));
        JavaPlugin plugin = server.loadPlugin();
        CommandSender console = message -> System.out.println(ChatColor.stripColor(message));

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // the end of input stops the server as "stop" does
            }
            lines.add("stop");
        }, "Console-Reader");
        reader.setDaemon(true);

        plugin.onEnable();
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            nextTick += TICK_NANOS;
            server.tick();
            for (String line = lines.poll(); line != null; line = lines.poll()) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equalsIgnoreCase("stop")) {
                    plugin.onDisable();
                    return;
                }
                PluginCommand command = server.getPluginCommand(words[0]);
                if (command != null) {
                    command.execute(console, words[0], Arrays.copyOfRange(words, 1, words.length));
                } else if (!words[0].isEmpty()) {
                    System.out.println("Unknown command: " + words[0]);
                }
            }
            TimeUnit.NANOSECONDS.sleep(nextTick - System.nanoTime());
        }
    }
}
