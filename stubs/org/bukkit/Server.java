// Stand-in for the Minecraft server's Bukkit API, which no registry here serves: only what the plugin uses.
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/** The server: it loads the plugin that plugin.yml names, keeps its commands and ticks its scheduler. */
public class Server {

    private final File pluginsFolder;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<CommandSender> onlinePlayers = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /** Creates the main class that plugin.yml on the classpath names and registers its commands; onEnable is the caller's. */
    public JavaPlugin loadPlugin() throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        for (String name : description.getCommands()) {
            commands.put(name, new PluginCommand());
        }
        return plugin;
    }

    /** The command that plugin.yml declares under this label, or null. */
    public PluginCommand getPluginCommand(String label) {
        return commands.get(label.toLowerCase());
    }

    /** Advances the server by one tick. */
    public void tick() {
        scheduler.tick();
    }

    public String getIp() {
        return "";
    }

    public int getPort() {
        // Fixed port; Bukkit gives the configured one.
        return 25565;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    /** The players online; a player joins by being added. */
    public List<CommandSender> getOnlinePlayers() {
        // A mutable list here; Bukkit's is an unmodifiable view of players.
        return onlinePlayers;
    }
}
