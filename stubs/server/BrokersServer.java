/*
 * Stand-in for the MarketTrends brokers server, the app's backend, which can't be had here.
 * It answers POST leads/api/v1/brokers/get on the port of the app's server_address setting (this machine):
 * the request's auth must be sha1("USER" + time + access key), with the shared access key of brokers.json
 * beside this file, else 403; the answer holds the banner brokers.json has for the request's language,
 * and no banner for a language it has none for.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;

public final class BrokersServer {
    private static final String DATA_FILE = "stubs/server/brokers.json";
    private static HttpServer server = null;

    /** Start listening on the port of the server address, once. */
    public static synchronized void start(String serverAddress) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(serverAddress).getPort()), 0);
        server.createContext("/leads/api/v1/brokers/get", BrokersServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            JSONObject settings = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject auth = request.getJSONObject("auth");
            String expected = sha1(auth.getString("partnerId") + auth.getLong("time") + settings.getString("accessKey"));
            if (!"USER".equals(auth.getString("partnerId")) || !expected.equals(auth.getString("accessKey"))) {
                status = 403;
                answer = "{\"error\":\"wrong access key\"}";
            } else {
                JSONObject banner = settings.getJSONObject("banners").optJSONObject(request.getJSONObject("data").getString("language"));
                answer = banner == null ? "{}" : new JSONObject().put("banner", banner).toString();
            }
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":\"bad request\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    private static String sha1(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
