/*
 * Builds the JdbcTemplates for the metadb and for the monitor database. The monitor DataSource is
 * built from properties bound under ocp.monitor.datasource. Both monitor property and data source
 * beans are excluded from unqualified injection, so they are reached only by qualifier, as the two
 * methods below do.
 */
package com.veldevel.ocp.core.metadb;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The metadb (spring.datasource, also behind JPA) and the monitor database (ocp.monitor.datasource).
 */
@Configuration
public class MetadbConfiguration {

    /**
     * Marked primary, so unqualified JdbcTemplate injection gets the metadb.
     */
    @Bean
    @Primary
    public JdbcTemplate metaJdbcTemplate(DataSource dataSource) {
        // The DataSource resolves by type to the metadb one, because monitorDataSource is not a
        // default candidate.
        return new JdbcTemplate(dataSource);
    }

    @Bean(defaultCandidate = false)
    @ConfigurationProperties("ocp.monitor.datasource")
    public DataSourceProperties monitorDataSourceProperties() {
        return new DataSourceProperties();
    }

    @Bean(defaultCandidate = false)
    public DataSource monitorDataSource(
            @Qualifier("monitorDataSourceProperties") DataSourceProperties monitorDataSourceProperties) {
        // Builds the pool from the bound URL, user and driver settings.
        return monitorDataSourceProperties.initializeDataSourceBuilder().build();
    }

    @Bean
    public JdbcTemplate monitorJdbcTemplate(@Qualifier("monitorDataSource") DataSource monitorDataSource) {
        return new JdbcTemplate(monitorDataSource);
    }
}
