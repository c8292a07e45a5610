package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the LANSDK server: a small HTTP server on this machine. POST /lanSdkAccessTokens
 * checks the client secret it is sent and issues an access token ({"value": {"token",
 * "expiresInSeconds"}}), or answers 401; the other requests (POST /lanSdkTelemetryEvents) need
 * "Authorization: Bearer" with a token it issued and still honours, or get 401. revokeTokens makes
 * it honour none of those issued so far.
 */
public final class LanSdkServer {
    public final List<String> telemetry = Collections.synchronizedList(new ArrayList<>());
    public volatile long expiresInSeconds = 3600;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final String clientSecret;
    private final HttpServer server;
    private volatile int tokensIssued;

    private LanSdkServer(String clientSecret) throws IOException {
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lanSdkAccessTokens", this::issueToken);
        server.createContext("/lanSdkTelemetryEvents", this::takeTelemetry);
        server.start();
    }

    /** Starts a server, on a free port, that accepts the given client secret. */
    public static LanSdkServer start(String clientSecret) throws IOException {
        return new LanSdkServer(clientSecret);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public int tokensIssued() {
        return tokensIssued;
    }

    public void revokeTokens() {
        tokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void issueToken(HttpExchange exchange) throws IOException {
        String secret;
        try {
            secret = new JSONObject(body(exchange)).optString("clientSecret");
        } catch (JSONException e) {
            secret = "";
        }
        if (!clientSecret.equals(secret)) {
            answer(exchange, 401, "{\"message\":\"Unknown client secret\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        tokensIssued++;
        answer(exchange, 200, "{\"value\":{\"token\":\"" + token + "\",\"expiresInSeconds\":" + expiresInSeconds + "}}");
    }

    private void takeTelemetry(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            answer(exchange, 401, "{\"message\":\"Unauthorized\"}");
            return;
        }
        telemetry.add(body(exchange));
        answer(exchange, 200, "{}");
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
