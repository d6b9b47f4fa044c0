// Stand-in for an Elasticsearch/OpenSearch server: a loopback HTTP server answering cluster health behind basic auth.
package com.veldevel.ocp.service.integration.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Answers GET /_cluster/health for a one-node cluster without indices to a client that
 * authenticates as the given user; any other client gets 401 with a basic-auth challenge.
 */
public class OpenSearchStandInServer implements AutoCloseable {

    /**
     * Fixed body whatever is asked, unlike a real Elasticsearch or OpenSearch node, which reports
     * its live node and shard counts; since the context matches by prefix, a path such as
     * /_cluster/health/someindex gets this same answer.
     */
    private static final String HEALTH = "{\"cluster_name\":\"stand-in\",\"status\":\"green\",\"timed_out\":false,"
            + "\"number_of_nodes\":1,\"number_of_data_nodes\":1,\"discovered_master\":true,"
            + "\"discovered_cluster_manager\":true,\"active_primary_shards\":0,\"active_shards\":0,"
            + "\"relocating_shards\":0,\"initializing_shards\":0,\"unassigned_shards\":0,"
            + "\"delayed_unassigned_shards\":0,\"number_of_pending_tasks\":0,\"number_of_in_flight_fetch\":0,"
            + "\"task_max_waiting_in_queue_millis\":0,\"active_shards_percent_as_number\":100.0}";

    private final HttpServer server;
    private final String authorization;

    public OpenSearchStandInServer(String username, String password) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/_cluster/health", this::health);
        server.start();
    }

    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    private void health(HttpExchange exchange) throws IOException {
        try (exchange) {
            exchange.getRequestBody().readAllBytes();
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"opensearch\"");
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] body = HEALTH.getBytes(StandardCharsets.UTF_8);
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
