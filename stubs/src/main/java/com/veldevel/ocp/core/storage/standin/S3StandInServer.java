// Stand-in for an S3-compatible object storage: a loopback HTTP server that lists no buckets for its one access key id and refuses other keys.
package com.veldevel.ocp.core.storage.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Answers the bucket listing (GET /) of a signed request whose Authorization header names the
 * access key id it was made with; any other key gets a 403 InvalidAccessKeyId error.
 */
public class S3StandInServer implements AutoCloseable {

    private final HttpServer server;
    private final String accessKeyId;

    public S3StandInServer(String accessKeyId) throws IOException {
        this.accessKeyId = accessKeyId;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean known = authorization != null && authorization.contains("Credential=" + accessKeyId + "/");
        String body = known
                ? "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListAllMyBucketsResult "
                        + "xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Owner><ID>" + accessKeyId
                        + "</ID><DisplayName>" + accessKeyId + "</DisplayName></Owner><Buckets></Buckets>"
                        + "</ListAllMyBucketsResult>"
                : "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>InvalidAccessKeyId</Code>"
                        + "<Message>The access key id does not exist.</Message><RequestId>stand-in</RequestId>"
                        + "</Error>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/xml");
        exchange.sendResponseHeaders(known ? 200 : 403, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
