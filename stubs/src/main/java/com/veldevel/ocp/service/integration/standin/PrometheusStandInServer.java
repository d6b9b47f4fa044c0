// Stand-in for a Prometheus server: a loopback HTTP server answering its build-info API behind basic auth.
package com.veldevel.ocp.service.integration.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Answers GET /api/v1/status/buildinfo with the given version to a client that authenticates as
 * the given user; any other client gets 401 with a basic-auth challenge.
 */
public class PrometheusStandInServer implements AutoCloseable {

    private final HttpServer server;
    private final String authorization;
    private final String version;

    public PrometheusStandInServer(String username, String password, String version) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.version = version;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/v1/status/buildinfo", this::buildInfo);
        server.start();
    }

    public String getAddress() {
        return "http://" + server.getAddress().getAddress().getHostAddress();
    }

    public String getPort() {
        return String.valueOf(server.getAddress().getPort());
    }

    private void buildInfo(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"prometheus\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            // Only the version field is sent, while a real Prometheus also returns revision,
            // branch, buildUser, buildDate and goVersion in data.
            byte[] body = ("{\"status\":\"success\",\"data\":{\"version\":\"" + version + "\"}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
