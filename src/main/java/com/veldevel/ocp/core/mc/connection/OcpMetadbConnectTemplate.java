package com.veldevel.ocp.core.mc.connection;

import com.veldevel.ocp.core.config.OcpClusterProperty;

import lombok.Getter;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Plain SQL access to the metadb of a management instance, given its connect properties.
 */
public class OcpMetadbConnectTemplate {

    @Getter
    private final OcpClusterProperty.MetaDbProperties properties;
    @Getter
    private final JdbcTemplate jdbcTemplate;

    public OcpMetadbConnectTemplate(OcpClusterProperty.MetaDbProperties properties) {
        this.properties = properties;
        String url = String.format("jdbc:mariadb://%s:%s/%s", properties.getHost(), properties.getPort(),
                properties.getDatabase());
        this.jdbcTemplate = new JdbcTemplate(
                new DriverManagerDataSource(url, properties.getUsername(), properties.getPassword()));
    }

    /**
     * Over a JdbcTemplate already open on that metadb (this server's own).
     */
    public OcpMetadbConnectTemplate(OcpClusterProperty.MetaDbProperties properties, JdbcTemplate jdbcTemplate) {
        this.properties = properties;
        this.jdbcTemplate = jdbcTemplate;
    }
}
