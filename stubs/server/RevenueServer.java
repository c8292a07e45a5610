package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the revenue server that the ad adapter posts paid ad revenue to: a small HTTP
 * server on this machine. POST /revenue takes the form fields ad_unit_id, uuid, all_revenue (a
 * number) and package_name, answers 200 and keeps them, or 400 when one is missing or bad.
 * failNext makes that many of the next posts answer 500.
 */
public final class RevenueServer {
    public final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());
    public volatile int failNext;
    private final HttpServer server;

    private RevenueServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/revenue", this::handle);
        server.start();
    }

    /** Starts a server on the port, or on a free one for 0. */
    public static RevenueServer start(int port) throws IOException {
        return new RevenueServer(port);
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/revenue";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        int code;
        if (!"POST".equals(exchange.getRequestMethod())) {
            code = 405;
        } else if (failNext > 0) {
            failNext--;
            code = 500;
        } else if (valid(fields)) {
            received.add(fields);
            code = 200;
        } else {
            code = 400;
        }
        byte[] answer = (code == 200 ? "ok" : "error " + code).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private static boolean valid(Map<String, String> fields) {
        for (String name : new String[]{"ad_unit_id", "uuid", "all_revenue", "package_name"}) {
            String value = fields.get(name);
            if (value == null || value.isEmpty()) {
                return false;
            }
        }
        try {
            Double.parseDouble(fields.get("all_revenue"));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
