/*
 * Reads the metadb JDBC URL and login from Spring settings and turns them into MetaDbProperties on
 * each call; username and password default to empty.
 */
package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.config.OcpClusterProperty;

import java.net.URI;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The metadb connection of this server, taken from spring.datasource.
 */
@Component
public class OcpMetaProperties {

    private static final int DEFAULT_PORT = 3306;

    @Value("${spring.datasource.url}")
    private String url;

    @Value("${spring.datasource.username:}")
    private String username;

    @Value("${spring.datasource.password:}")
    private String password;

    /**
     * Splits a url such as jdbc:mariadb://host:3306/ocp_meta?opts into host, port and database.
     */
    public OcpClusterProperty.MetaDbProperties getMetaDbProperties() {
        URI uri = URI.create(StringUtils.removeStart(url, "jdbc:"));
        OcpClusterProperty.MetaDbProperties properties = new OcpClusterProperty.MetaDbProperties();
        properties.setHost(uri.getHost());
        properties.setPort(String.valueOf(uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort()));
        // getPath keeps the leading slash and excludes the query, so "/ocp_meta" becomes
        // "ocp_meta".
        properties.setDatabase(StringUtils.removeStart(uri.getPath(), "/"));
        properties.setUsername(username);
        properties.setPassword(password);
        return properties;
    }
}
