package dev.syvelio.plugin.network;

import dev.syvelio.plugin.config.ConfigManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * Shared asynchronous HTTP client for all SyveLio API communication.
 * All methods are non-blocking and never execute on the main Minecraft game thread.
 */
public class ApiClient {

    private final HttpClient httpClient;
    private final ConfigManager configManager;

    public ApiClient(ConfigManager configManager) {
        this.configManager = configManager;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .build();
    }

    /**
     * Sends a POST JSON request asynchronously.
     *
     * @param url      Full target URL.
     * @param jsonBody Serialised JSON string body.
     * @param callback Consumer receiving the HTTP response code and response body
     *                 (-1 and the exception message on error).
     */
    public void postAsync(String url, String jsonBody, BiConsumer<Integer, String> callback) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("Content-Type", "application/json")
                .header("User-Agent", "SyveLio-Plugin/1.0")
                .POST(HttpRequest.BodyPublishers.ofString(jsonBody))
                .timeout(Duration.ofSeconds(15))
                .build();

        CompletableFuture<HttpResponse<String>> future =
                httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString());

        future.thenAccept(response -> {
            // Any status code, including errors, reaches the callback here; the callback runs on
            // an HTTP client thread, not the game thread.
            callback.accept(response.statusCode(), response.body());
        }).exceptionally(ex -> {
            // The callback is always invoked exactly once; -1 marks a transport failure, and the
            // message may be null.
            callback.accept(-1, ex.getMessage());
            return null;
        });
    }

    /**
     * Does nothing; HttpClient does not expose an explicit shutdown.
     */
    public void shutdown() {
    }
}
