// Stand-in for the log service (SLS) that audit events are shipped to: a loopback HTTP server that records the logs put to it and answers project lookups.
package com.veldevel.ocp.service.audit.apsara;

import com.aliyun.openservices.log.common.Logs;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.Value;

import net.jpountz.lz4.LZ4Factory;

/**
 * Serves PutLogs (POST /logstores/{logstore}/shards/lb) on the loopback address. The client
 * names the project in the host ({project}.{endpoint}) and cannot be given a port, so this listens
 * on port 80 and the project's host name must resolve to the loopback address.
 */
public class LogServiceStandIn implements AutoCloseable {

    private final HttpServer server;
    private final List<ReceivedLog> logs = new CopyOnWriteArrayList<>();

    public LogServiceStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
        server.createContext("/logstores/", this::putLogs);
        server.createContext("/", this::getProject);
        server.start();
    }

    public List<ReceivedLog> getLogs() {
        return logs;
    }

    private void putLogs(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().split("/");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String compressType = exchange.getRequestHeaders().getFirst("x-log-compresstype");
            if ("lz4".equals(compressType)) {
                int rawSize = Integer.parseInt(exchange.getRequestHeaders().getFirst("x-log-bodyrawsize"));
                body = LZ4Factory.fastestInstance().fastDecompressor().decompress(body, rawSize);
            }
            Logs.LogGroup group = Logs.LogGroup.parseFrom(body);
            String host = exchange.getRequestHeaders().getFirst("Host");
            String project = host.substring(0, host.indexOf('.'));
            for (Logs.Log log : group.getLogsList()) {
                Map<String, String> contents = new LinkedHashMap<>();
                log.getContentsList().forEach(c -> contents.put(c.getKey(), c.getValue()));
                logs.add(new ReceivedLog(project, path[2], group.getTopic(), contents));
            }
            exchange.getResponseHeaders().add("x-log-requestid", String.valueOf(logs.size()));
            exchange.sendResponseHeaders(200, -1);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * GetProject (GET /): every project named in the host exists.
     */
    private void getProject(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"GET".equals(exchange.getRequestMethod()) || !"/".equals(exchange.getRequestURI().getPath())) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String host = exchange.getRequestHeaders().getFirst("Host");
            String project = host.substring(0, host.indexOf('.'));
            byte[] body = ("{\"projectName\":\"" + project + "\",\"description\":\"\",\"status\":\"Normal\","
                    + "\"owner\":\"\",\"region\":\"\",\"createTime\":\"0\",\"lastModifyTime\":\"0\"}")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("x-log-requestid", "project-" + project);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    @Value
    public static class ReceivedLog {
        String project;
        String logstore;
        String topic;
        Map<String, String> contents;
    }
}
