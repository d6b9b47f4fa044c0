/*
 * Builds OpenSearch transports on Apache HttpClient 5. parseHost turns one address into an
 * HttpHost: it defaults the scheme to http and accepts only scheme, host and an explicit port.
 * createTransport attaches basic credentials per host and an optional default RequestConfig
 * through the client config callback. The single-URL overload combines the two with no
 * RequestConfig.
 */
package com.veldevel.ocp.service.integration;

import java.net.URI;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.core5.http.HttpHost;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5TransportBuilder;

public final class OpenSearchClientFactory {

    private OpenSearchClientFactory() {
    }

    private static boolean hasNonRootPath(String path) {
        return path != null && !path.isEmpty() && !"/".equals(path);
    }

    public static ApacheHttpClient5Transport createTransport(String url, String username, String password) {
        return createTransport(new HttpHost[] {parseHost(url)}, username, password, null);
    }

    /**
     * Parses a user-supplied OpenSearch address strictly as scheme://host:port.
     *
     * <p>Addresses with a sub-path, user info, query or fragment are rejected.
     */
    public static HttpHost parseHost(String address) {
        try {
            String source = address.contains("://") ? address : "http://" + address;
            URI uri = URI.create(source);
            String scheme = uri.getScheme();
            int port = uri.getPort();
            if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null && !uri.getHost().isEmpty()
                    && port > 0 && port <= 65535
                    && uri.getUserInfo() == null
                    && !hasNonRootPath(uri.getPath())
                    && uri.getQuery() == null
                    && uri.getFragment() == null) {
                return new HttpHost(scheme, uri.getHost(), port);
            }
            throw new IllegalArgumentException("invalid OpenSearch address: " + address);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("invalid OpenSearch address: " + address, e);
        }
    }

    /**
     * Global timeouts are applied on the Apache HttpClient builder through the
     * HTTP client config callback.
     *
     * @param requestConfig apache HttpClient5 RequestConfig (may be null to skip global timeouts)
     */
    public static ApacheHttpClient5Transport createTransport(HttpHost[] hosts, String username, String password,
            RequestConfig requestConfig) {
        ApacheHttpClient5TransportBuilder builder = ApacheHttpClient5TransportBuilder.builder(hosts);
        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // Credentials are registered only when both username and password are non-empty, otherwise
        // the provider stays empty. Each host gets its own AuthScope, so the pair is scoped to
        // that host and port.
        if (username != null && password != null && !username.isEmpty() && !password.isEmpty()) {
            for (HttpHost host : hosts) {
                credentialsProvider.setCredentials(new AuthScope(host),
                        new UsernamePasswordCredentials(username, password.toCharArray()));
            }
        }
        builder.setHttpClientConfigCallback(httpClientBuilder -> {
            if (requestConfig != null) {
                httpClientBuilder.setDefaultRequestConfig(requestConfig);
            }
            return httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
        });
        return builder.build();
    }
}
