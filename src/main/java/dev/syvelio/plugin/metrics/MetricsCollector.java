package dev.syvelio.plugin.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Collects server performance metrics during gameplay.
 * TPS is calculated via a 1-tick repeating task.
 * CPU is read from the JVM operating system bean.
 * RAM is read from the JVM runtime.
 * Bandwidth is read from the interface counters in /proc/net/dev where available.
 */
public class MetricsCollector {

    private final JavaPlugin plugin;

    // TPS calculation
    private long lastPoll = System.nanoTime();
    private int tickCount = 0;
    private double tps = 20.0;

    // Player count
    private volatile int cachedPlayerCount = 0;

    // Bandwidth tracking
    private volatile long totalBytesIn = 0;
    private volatile long totalBytesOut = 0;
    private volatile long lastBytesIn = 0;
    private volatile long lastBytesOut = 0;

    public MetricsCollector(JavaPlugin plugin) {
        this.plugin = plugin;

        // TPS counter: runs every tick using Bukkit scheduler
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            tickCount++;
            cachedPlayerCount = Bukkit.getOnlinePlayers().size();

            long now = System.nanoTime();
            long elapsed = now - lastPoll;

            if (tickCount >= 100) { // every 5 seconds (100 ticks)
                double seconds = elapsed / 1_000_000_000.0;
                // Capped at 20 because a window finishing slightly early would report above 20.
                // Example: 100 ticks in 5.5 s gives 18.18.
                tps = Math.min(20.0, tickCount / seconds);
                tickCount = 0;
                lastPoll = now;
            }
        }, 1L, 1L);

        // Network bandwidth tracking
        initNetworkTracking();
    }

    // ─── TPS ──────────────────────────────────────────────────────────────────

    public double getTps() {
        // Rounds to two decimals, e.g. 19.8765 becomes 19.88.
        return Math.round(tps * 100.0) / 100.0;
    }

    // ─── Player Count ─────────────────────────────────────────────────────────

    public int getPlayerCount() {
        return cachedPlayerCount;
    }

    // ─── RAM ──────────────────────────────────────────────────────────────────

    /**
     * Returns used heap memory in megabytes.
     */
    public long getRamUsage() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        // Counts allocated heap minus free heap, not the max heap; integer division drops partial
        // megabytes.
        return used / (1024 * 1024);
    }

    // ─── CPU ──────────────────────────────────────────────────────────────────

    /**
     * Returns CPU load as a percentage (0–100), or 0 if it cannot be read.
     * Looked up by reflection on the operating system bean's public interface, as its
     * implementation class is not open to plugins.
     */
    public double getCpuUsage() {
        try {
            OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
            Class<?> beanType = Class.forName("com.sun.management.OperatingSystemMXBean");
            double load = -1.0;

            // Try getProcessCpuLoad first
            try {
                Method m = beanType.getMethod("getProcessCpuLoad");
                // The load methods return a fraction from 0 to 1, or a negative value when
                // unavailable, which leads on to the fallbacks.
                load = (double) m.invoke(osBean);
            } catch (Exception ex) {
                // ignore and try fallback
            }

            // Fallback to getCpuLoad(), then to getSystemCpuLoad() if that is missing
            if (load < 0) {
                try {
                    Method m = beanType.getMethod("getCpuLoad");
                    load = (double) m.invoke(osBean);
                } catch (Exception ex) {
                    try {
                        Method m = beanType.getMethod("getSystemCpuLoad");
                        load = (double) m.invoke(osBean);
                    } catch (Exception ignored) {
                        // ignore
                    }
                }
            }

            if (load < 0) {
                return 0.0;
            }
            // Converts the fraction to a percent with two decimals, e.g. 0.12345 becomes 12.35.
            return Math.round(load * 100.0 * 100.0) / 100.0;
        } catch (Exception e) {
            return 0.0;
        }
    }

    // ─── Bandwidth ────────────────────────────────────────────────────────────

    /**
     * Returns bytes in/out since the last telemetry poll (delta-based).
     */
    public long[] getBandwidthDelta() {
        // Totals are absolute counter sums, so the delta is the traffic between two calls; calling
        // this resets the baseline for the next caller.
        long deltaIn = totalBytesIn - lastBytesIn;
        long deltaOut = totalBytesOut - lastBytesOut;
        lastBytesIn = totalBytesIn;
        lastBytesOut = totalBytesOut;
        // Clamped at zero because totals can drop when an interface disappears or a counter
        // resets.
        return new long[]{ Math.max(0, deltaIn), Math.max(0, deltaOut) };
    }

    /**
     * Periodically sums the received/transmitted byte counters of all non-loopback interfaces.
     * Leaves the totals unchanged if /proc/net/dev is not available.
     */
    private void initNetworkTracking() {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                // Read Linux interface counters from /proc/net/dev
                File procNet = new File("/proc/net/dev");
                if (procNet.exists()) {
                    long rxTotal = 0, txTotal = 0;
                    try (BufferedReader reader = new BufferedReader(
                            new FileReader(procNet))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            line = line.trim();
                            // Skips the two header lines and the loopback interface.
                            if (line.contains(":") && !line.startsWith("Inter") && !line.startsWith("face") && !line.startsWith("lo:")) {
                                String[] parts = line.split("\\s+");
                                if (parts.length < 10) continue;
                                String firstPart = parts[0];
                                int dataStart = 1;
                                // Interface name and first counter may be joined, e.g. "eth0:12345"
                                if (!firstPart.endsWith(":")) {
                                    String[] split = firstPart.split(":");
                                    if (split.length == 2) {
                                        rxTotal += Long.parseLong(split[1]);
                                        // When the name and first counter are joined, every column
                                        // shifts left by one, so transmitted bytes sit at index 8
                                        // instead of 9.
                                        txTotal += Long.parseLong(parts[8]);
                                        continue;
                                    }
                                }
                                rxTotal += Long.parseLong(parts[dataStart]);
                                // Transmitted bytes are the ninth counter after received bytes in
                                // each /proc/net/dev row.
                                txTotal += Long.parseLong(parts[dataStart + 8]);
                            }
                        }
                    }
                    // Totals are only replaced after the whole file parses; a parse error keeps
                    // the previous values. The first reading is also the baseline, so the first
                    // delta counts traffic since start and not since boot.
                    if (totalBytesIn == 0 && totalBytesOut == 0) {
                        lastBytesIn = rxTotal;
                        lastBytesOut = txTotal;
                    }
                    totalBytesIn = rxTotal;
                    totalBytesOut = txTotal;
                }
            } catch (Exception ignored) {
                // Non-Linux or no access — bandwidth stays at 0
            }
        }, 20L, 200L); // every 10 seconds
    }
}
