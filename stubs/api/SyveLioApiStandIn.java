// Stand-in for the SyveLio API, which can't be had here. license.php stands in for the licence server and
// always refuses; telemetry.php and heartbeat.php check what the plugin sends and record it.
package api;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SyveLioApiStandIn {

    private static final List<String> TELEMETRY_FIELDS = List.of(
            "api_key", "tps", "ram_usage", "cpu_usage", "player_count", "bandwidth_in", "bandwidth_out");
    private static final List<String> HEARTBEAT_FIELDS = List.of("api_key", "player_count");

    /** The reports accepted so far, in order of arrival. */
    public final List<JsonObject> telemetry = new CopyOnWriteArrayList<>();
    public final List<JsonObject> heartbeats = new CopyOnWriteArrayList<>();

    private final HttpServer server;

    /** Serves under http://127.0.0.1:port/api; port 0 takes a free one. */
    public SyveLioApiStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/license.php", exchange -> reply(exchange, 403, "Invalid API key"));
        server.createContext("/api/telemetry.php", exchange -> record(exchange, TELEMETRY_FIELDS, telemetry));
        server.createContext("/api/heartbeat.php", exchange -> record(exchange, HEARTBEAT_FIELDS, heartbeats));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void record(HttpExchange exchange, List<String> fields, List<JsonObject> reports) throws IOException {
        JsonObject report;
        String apiKey;
        try {
            report = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            if (!fields.stream().allMatch(report::has)) {
                reply(exchange, 400, "Missing field");
                return;
            }
            apiKey = report.get("api_key").getAsString();
        } catch (RuntimeException e) {
            reply(exchange, 400, "Invalid JSON");
            return;
        }
        if (apiKey.isEmpty()) {
            reply(exchange, 401, "Invalid API key");
            return;
        }
        reports.add(report);
        System.out.println(exchange.getRequestURI().getPath() + " " + report);
        reply(exchange, 200, null);
    }

    /** Answers with {"success":true}, or with {"error":...} when an error is given. */
    private static void reply(HttpExchange exchange, int status, String error) throws IOException {
        JsonObject json = new JsonObject();
        if (error == null) {
            json.addProperty("success", true);
        } else {
            json.addProperty("error", error);
        }
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        SyveLioApiStandIn api = new SyveLioApiStandIn(Integer.parseInt(args[0]));
        System.out.println("SyveLio API stand-in at http://127.0.0.1:" + api.getPort() + "/api");
    }
}
