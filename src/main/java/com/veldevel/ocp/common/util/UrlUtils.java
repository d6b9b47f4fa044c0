package com.veldevel.ocp.common.util;

import java.net.URI;

public final class UrlUtils {

    private UrlUtils() {}

    /**
     * True for an http or https URL with a host, such as "http://10.0.0.1:9090". A value without
     * a scheme is read as http, so "10.0.0.1" and "prometheus.local" count as URLs too.
     */
    public static boolean isUrl(String text) {
        if (StringUtils.isBlank(text)) {
            return false;
        }
        String url = text.contains("://") ? text : "http://" + text;
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && StringUtils.isNotEmpty(uri.getHost());
        } catch (Exception e) {
            return false;
        }
    }
}
