/*
 * Builds GET, form POST and JSON POST requests and sends them all through one send step on a
 * single shared java.net.http client. The connect timeout lives on the client, while send adds the
 * request timeout when it builds each request, so the public methods hand it unbuilt builders. The
 * GET query string and the form body come from the same encoder.
 */
package com.veldevel.ocp.common.util;

import com.veldevel.ocp.common.json.JsonUtils;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Small HTTP client for the alarm gateways. Each call returns the response body whatever the
 * status; a transport failure throws UncheckedIOException.
 */
public final class OcpOkHttp {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    /**
     * Every call reuses this one client; it carries only the connect limit, and the 30-second
     * limit is set per request in send.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT).build();

    private OcpOkHttp() {}

    /**
     * RFC 3986 percent-encoding of UTF-8 text: a space becomes "%20" and "~" stays as is.
     */
    public static String percentEncode(String value) {
        if (value == null) {
            return null;
        }
        // URLEncoder produces form encoding, which these replacements turn into RFC 3986 form: "a
        // b*~" first becomes "a+b*%7E" and then "a%20b%2A~". A literal "+" in the input is already
        // "%2B" at this point, so only spaces are affected.
        return URLEncoder.encode(value, StandardCharsets.UTF_8)
                .replace("+", "%20")
                .replace("*", "%2A")
                .replace("%7E", "~");
    }

    /**
     * Sends the parameters as an encoded query string appended to the url.
     */
    public static String doGet(String url, Map<String, Object> params) {
        String query = formEncode(params);
        String target = query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query;
        return send(HttpRequest.newBuilder(URI.create(target)).GET());
    }

    public static String doPostWithForm(String url, Map<String, Object> params) {
        return send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(formEncode(params), StandardCharsets.UTF_8)));
    }

    public static String doPostWithJson(String url, Map<String, Object> params) {
        return send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(JsonUtils.unsafeToJson(params), StandardCharsets.UTF_8)));
    }

    private static String formEncode(Map<String, Object> params) {
        if (params == null) {
            return "";
        }
        // Values pass through String.valueOf, so a null value is sent as the text "null"; the
        // pairs follow the map's iteration order.
        return params.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
                        + URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    private static String send(HttpRequest.Builder builder) {
        try {
            HttpResponse<String> response = CLIENT.send(builder.timeout(REQUEST_TIMEOUT).build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return response.body();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again before rethrowing, so code further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("http request interrupted", e);
        }
    }
}
