/*
 * Stand-in for the licensing service that SupernovaSubscriptionVerifier asks (stubs/, not the real
 * service). It answers GET /check/<url-encoded e-mail> as the verifier expects, and, being a
 * licence server's stand-in, it always refuses: no e-mail has a subscription.
 *
 * Start:  java stubs/licensing-service/LicensingService.java [port]   (default 8787, on 127.0.0.1)
 * Then run the app with -Dzalvorio.supernova.baseUrl=http://127.0.0.1:<port>
 */
package com.zalvorio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class LicensingService {
    private static final String CHECK_PREFIX = "/check/";

    private LicensingService() {
    }

    /** Listens on the loopback address; port 0 takes a free one (see getAddress().getPort()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(CHECK_PREFIX, LicensingService::check);
        server.start();
        return server;
    }

    private static void check(HttpExchange exchange) throws IOException {
        String email = URLDecoder.decode(
                exchange.getRequestURI().getRawPath().substring(CHECK_PREFIX.length()), StandardCharsets.UTF_8);
        if (!"GET".equals(exchange.getRequestMethod())) {
            respond(exchange, 405, "{\"error\":\"method not allowed\"}");
        } else if (email.isBlank() || email.indexOf('@') <= 0) {
            respond(exchange, 400, "{\"error\":\"no e-mail\"}");
        } else {
            // No subscription is ever granted here.
            respond(exchange, 200, "{\"active\":false}");
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Licensing service stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
