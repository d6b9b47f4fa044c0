// Stand-in for the config server: a loopback HTTP server keeping the rootservice list of each cluster in memory.
package com.veldevel.ocp.core.configurl.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.veldevel.ocp.core.model.ob.RootServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers GET /services?Action=ObRootServiceInfo&ObClusterId=N with the list kept for cluster N
 * (404 for a cluster it does not know).
 */
public class ConfigServerStandIn implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Map<Long, List<RootServer>> rsLists = new ConcurrentHashMap<>();

    public ConfigServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/services", this::answer);
        server.start();
    }

    /**
     * The config URL of the service, as a cluster's obconfig_url holds it.
     */
    public String getConfigUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services?Action=ObRootServiceInfo";
    }

    public void putRsList(Long obClusterId, List<RootServer> rsList) {
        rsLists.put(obClusterId, rsList);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        List<RootServer> rsList = null;
        if ("ObRootServiceInfo".equals(query.get("Action")) && query.containsKey("ObClusterId")) {
            rsList = rsLists.get(Long.valueOf(query.get("ObClusterId")));
        }
        Map<String, Object> body = new LinkedHashMap<>();
        int status = rsList == null ? 404 : 200;
        body.put("Code", status);
        if (rsList != null) {
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("ObClusterId", Long.valueOf(query.get("ObClusterId")));
            data.put("RsList", rsList);
            body.put("Data", data);
        }
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
