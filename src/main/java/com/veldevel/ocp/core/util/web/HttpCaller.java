/*
 * Sends GET requests and returns the body as a UTF-8 string. Each call builds a fresh pooled
 * Apache HttpClient from the config and closes it when the call ends, so no connections are kept
 * between calls. The config sets connect and read timeouts, optional pool limits, optional basic
 * authentication and an optional local address to bind outgoing connections to.
 */
package com.veldevel.ocp.core.util.web;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.client5.http.HttpResponseException;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.DefaultSchemePortResolver;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.impl.routing.DefaultRoutePlanner;
import org.apache.hc.core5.http.HttpException;
import org.apache.hc.core5.http.HttpHeaders;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.protocol.HttpContext;
import org.apache.hc.core5.util.Timeout;

/**
 * A small HTTP client built from one {@link HttpClientConfig}.
 */
public class HttpCaller {

    /**
     * Read on every call, so changes to the config's values show up in the next request.
     */
    private final HttpClientConfig config;

    public HttpCaller(HttpClientConfig config) {
        this.config = config;
    }

    /**
     * GET, with basic authentication when the config has a user name. A status of 300 or above
     * throws HttpResponseException.
     */
    public String getAsString(URI uri) throws IOException {
        // The body is read before the status is checked, so the entity is consumed even on an
        // error. A response without an entity gives null.
        HttpGet get = new HttpGet(uri);
        // A null password is sent as empty, e.g. user "admin" with no password encodes "admin:".
        if (StringUtils.isNotEmpty(config.getUsername())) {
            String token = config.getUsername() + ":" + StringUtils.defaultString(config.getPassword());
            get.setHeader(HttpHeaders.AUTHORIZATION,
                    "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        // try-with-resources closes the client, and with it the pool built for this one request.
        try (CloseableHttpClient client = config.generateHttpClient()) {
            return client.execute(get, response -> {
                String body = response.getEntity() == null ? null
                        : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (response.getCode() >= 300) {
                    throw new HttpResponseException(response.getCode(), response.getReasonPhrase());
                }
                return body;
            });
        }
    }

    /**
     * Timeouts in milliseconds; pool limits and the local address are used when set.
     */
    @Getter
    @Builder
    public static class HttpClientConfig {

        private String username;
        private String password;
        private int connectTimeoutMs;
        private int readTimeoutMs;
        private int maxTotalConnections;
        private int maxConnectionsPerRoute;
        /**
         * Local address outgoing connections are bound to.
         */
        private String localBindIp;

        /**
         * Each call creates a new connection manager and client, and the caller must close what it
         * gets back.
         */
        public CloseableHttpClient generateHttpClient() {
            PoolingHttpClientConnectionManagerBuilder managerBuilder = PoolingHttpClientConnectionManagerBuilder.create()
                    .setDefaultConnectionConfig(ConnectionConfig.custom()
                            .setConnectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                            .setSocketTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
                            .build());
            // A limit of zero or less leaves the library's default pool size.
            if (maxTotalConnections > 0) {
                managerBuilder.setMaxConnTotal(maxTotalConnections);
            }
            if (maxConnectionsPerRoute > 0) {
                managerBuilder.setMaxConnPerRoute(maxConnectionsPerRoute);
            }
            PoolingHttpClientConnectionManager manager = managerBuilder.build();
            // readTimeoutMs is used twice, as the socket timeout of connections and as the
            // response timeout of requests.
            var builder = HttpClients.custom()
                    .setConnectionManager(manager)
                    .setDefaultRequestConfig(RequestConfig.custom()
                            .setResponseTimeout(Timeout.ofMilliseconds(readTimeoutMs))
                            .build());
            // The address is resolved every time a route is planned. A name that does not resolve
            // fails the request with HttpException instead of falling back to a default local
            // address.
            if (StringUtils.isNotEmpty(localBindIp)) {
                builder.setRoutePlanner(new DefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE) {
                    @Override
                    protected InetAddress determineLocalAddress(HttpHost firstHop, HttpContext context)
                            throws HttpException {
                        try {
                            return InetAddress.getByName(localBindIp);
                        } catch (UnknownHostException e) {
                            throw new HttpException("bad local bind address " + localBindIp, e);
                        }
                    }
                });
            }
            return builder.build();
        }
    }
}
