package com.veldevel.ocp.obsdk.util;

import com.veldevel.ocp.obsdk.config.OdpSocketConfig;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * JDBC URLs for connections to clusters and proxies (MySQL protocol, MariaDB driver).
 */
public final class JdbcUtils {

    private JdbcUtils() {
    }

    /**
     * For example getJdbcUrl("10.0.0.1", 2883, "test", true) gives
     * "jdbc:mariadb://10.0.0.1:2883/test?allowMultiQueries=true".
     */
    public static String getJdbcUrl(String host, Integer port, String database, boolean allowMultiQueries) {
        return getJdbcUrl(host, port, database, null, allowMultiQueries);
    }

    /**
     * As above; the settings of the proxy client, when given, follow as URL parameters.
     */
    public static String getJdbcUrl(String host, Integer port, String database, OdpSocketConfig config,
            boolean allowMultiQueries) {
        List<String> params = new ArrayList<>();
        if (allowMultiQueries) {
            params.add("allowMultiQueries=true");
        }
        if (config != null && config.getObproxyConfigServerUrl() != null) {
            params.add("obproxyConfigServerUrl="
                    + URLEncoder.encode(config.getObproxyConfigServerUrl(), StandardCharsets.UTF_8));
        }
        String url = "jdbc:mariadb://" + host + ":" + port + "/" + database;
        return params.isEmpty() ? url : url + "?" + String.join("&", params);
    }
}
