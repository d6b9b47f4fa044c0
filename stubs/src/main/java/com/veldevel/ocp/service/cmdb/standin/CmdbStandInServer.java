// Stand-in for the CMDB server: a loopback HTTP server keeping app groups and server items in memory.
package com.veldevel.ocp.service.cmdb.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Answers /item/dump (app_group or server items whose field holds one of the values),
 * /item/batch_update (app_group_id and app_server_state of servers by sn) and /app_group/insert.
 * Items are plain maps with the JSON field names of the client's models.
 */
public class CmdbStandInServer implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final AtomicLong nextGroupId = new AtomicLong(1);
    private final List<Map<String, Object>> appGroups = new ArrayList<>();
    private final List<Map<String, Object>> servers = new ArrayList<>();

    public CmdbStandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/item/dump", ex -> answer(ex, dump(read(ex).path("item"))));
        server.createContext("/item/batch_update", ex -> answer(ex, update(read(ex).path("item"))));
        server.createContext("/app_group/insert", ex -> answer(ex, insert(read(ex).path("item"))));
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized long addAppGroup(String name, String appName) {
        Map<String, Object> group = new LinkedHashMap<>();
        group.put("id", nextGroupId.getAndIncrement());
        group.put("name", name);
        group.put("appName", appName);
        appGroups.add(group);
        return (Long) group.get("id");
    }

    public synchronized void addServer(Map<String, Object> item) {
        servers.add(new LinkedHashMap<>(item));
    }

    public synchronized List<Map<String, Object>> getServers() {
        return servers.stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    public synchronized List<Map<String, Object>> getAppGroups() {
        return appGroups.stream().map(LinkedHashMap::new).collect(Collectors.toList());
    }

    private synchronized Object dump(JsonNode query) {
        String field = query.path("field").asText();
        List<String> values = new ArrayList<>();
        query.path("values").forEach(v -> values.add(v.asText()));
        List<Map<String, Object>> source = "app_group".equals(query.path("itemType").asText()) ? appGroups : servers;
        String key = Map.of("app_name", "appName", "app_group_name", "appGroupName").getOrDefault(field, field);
        List<Map<String, Object>> items = source.stream()
                .filter(item -> values.contains(String.valueOf(item.get(key))))
                .map(LinkedHashMap::new).collect(Collectors.toList());
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("totalCount", items.size());
        // Every match comes back in one page with hasMore false; the query's page fields, if any,
        // are never read.
        page.put("hasMore", false);
        page.put("itemList", items);
        return page;
    }

    private synchronized Object update(JsonNode items) {
        for (JsonNode item : items) {
            JsonNode properties = item.path("propertyMap");
            servers.stream().filter(s -> item.path("sn").asText().equals(s.get("sn"))).forEach(s -> {
                if (properties.has("app_group_id")) {
                    long groupId = properties.get("app_group_id").asLong();
                    appGroups.stream().filter(g -> Objects.equals(g.get("id"), groupId)).findFirst()
                            .ifPresent(g -> s.put("appGroupName", g.get("name")));
                }
                if (properties.has("app_server_state")) {
                    s.put("appServerState", properties.get("app_server_state").asText());
                }
            });
        }
        return null;
    }

    private Object insert(JsonNode group) {
        return addAppGroup(group.path("name").asText(), group.path("appName").asText());
    }

    private static JsonNode read(HttpExchange exchange) throws IOException {
        return MAPPER.readTree(exchange.getRequestBody());
    }

    private static void answer(HttpExchange exchange, Object value) throws IOException {
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("success", true);
        response.put("value", value);
        byte[] body = MAPPER.writeValueAsBytes(response);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
