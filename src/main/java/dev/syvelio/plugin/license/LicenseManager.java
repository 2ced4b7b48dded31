/*
 * Checks the configured API key with the license endpoint and caches the reply. verify rejects a
 * missing or placeholder key at once, or else posts the key, server IP and port through ApiClient
 * and parses the JSON answer in the callback. A parsed 200 reply sets the fields behind the
 * getters, which hold null or 0 until then.
 */
package dev.syvelio.plugin.license;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.syvelio.plugin.config.ConfigManager;
import dev.syvelio.plugin.network.ApiClient;

import java.util.function.Consumer;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Verifies the SyveLio API key against the license endpoint of the configured API.
 */
public class LicenseManager {

    private final JavaPlugin plugin;
    private final ApiClient apiClient;
    private final ConfigManager configManager;

    /**
     * Written from the HTTP callback thread after a parsed 200 reply; each later successful verify
     * overwrites all three.
     */
    private String serverName;
    private int serverId;
    private String licenseStatus;

    public LicenseManager(JavaPlugin plugin, ApiClient apiClient, ConfigManager configManager) {
        this.plugin = plugin;
        this.apiClient = apiClient;
        this.configManager = configManager;
    }

    /**
     * Verifies the API key asynchronously.
     */
    public void verify(Consumer<LicenseResult> callback) {
        String apiKey = configManager.getApiKey();
        // This literal counts the same as an empty key, so no request is sent and the callback
        // runs at once on the caller's thread.
        if (apiKey == null || apiKey.isEmpty() || apiKey.equals("vmc_your_key_here")) {
            callback.accept(new LicenseResult(false, "No API key configured", null, 0));
            return;
        }

        int port = plugin.getServer().getPort();
        String ip = plugin.getServer().getIp();
        if (ip == null || ip.isEmpty()) {
            ip = "0.0.0.0";
        }

        String body = String.format(
                "{\"api_key\":\"%s\",\"server_ip\":\"%s\",\"server_port\":%d}",
                escapeJson(apiKey), escapeJson(ip), port
        );

        String url = configManager.getApiUrl() + "/license.php";

        apiClient.postAsync(url, body, (statusCode, responseBody) -> {
            if (statusCode == 200 && responseBody != null) {
                try {
                    JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
                    String name = json.has("server_name") && !json.get("server_name").isJsonNull()
                            ? json.get("server_name").getAsString() : null;
                    // A missing id gives 0; a JSON null or non-numeric id makes getAsInt throw,
                    // which the catch below reports as an invalid response.
                    int id = json.has("server_id") ? json.get("server_id").getAsInt() : 0;
                    String license = json.has("license_status") && !json.get("license_status").isJsonNull()
                            ? json.get("license_status").getAsString() : null;

                    this.serverName = name;
                    this.serverId = id;
                    this.licenseStatus = license;

                    // licenseStatus is not part of the result; callers read it through
                    // getLicenseStatus.
                    callback.accept(new LicenseResult(true, null, name, id));
                } catch (Exception e) {
                    plugin.getLogger().warning("[License] Failed to parse response: " + responseBody);
                    callback.accept(new LicenseResult(false, "Invalid response from API", null, 0));
                }
            } else {
                // A transport failure arrives from ApiClient as -1 with the exception message, so
                // the error reads HTTP -1 unless that message or a server reply parses as a JSON
                // object with an error field.
                String error = "HTTP " + statusCode;
                if (responseBody != null) {
                    try {
                        JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
                        if (json.has("error")) error = json.get("error").getAsString();
                    } catch (Exception ignored) {}
                }
                callback.accept(new LicenseResult(false, error, null, 0));
            }
        });
    }

    public String getServerName() { return serverName; }
    public int getServerId() { return serverId; }
    public String getLicenseStatus() { return licenseStatus; }

    /**
     * Null becomes an empty string. Backslashes are doubled before quotes are escaped, so the
     * backslashes added for quotes are not doubled again: a"b\ becomes a\"b\\.
     */
    private static String escapeJson(String s) {
        if (s == null) return "";
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Encapsulates the result of a license verification.
     */
    public record LicenseResult(boolean success, String error, String serverName, int serverId) {}
}
