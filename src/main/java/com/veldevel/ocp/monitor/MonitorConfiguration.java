/*
 * Declares the monitor database beans: an initializer that runs monitor-schema.sql against
 * monitorDataSource, and two JdbcIntervalMetricDataStore beans. Both stores share
 * monitorJdbcTemplate and differ only in the interval_seconds they tag rows with: 60 for
 * minuteStore and 1 for secondStore.
 */
package com.veldevel.ocp.monitor;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * The tables of the monitor database (monitor-schema.sql) and the stores of the metric samples
 * collected every minute and every second.
 */
@Configuration
public class MonitorConfiguration {

    @Bean
    public DataSourceInitializer monitorDataSourceInitializer(@Qualifier("monitorDataSource") DataSource dataSource) {
        DataSourceInitializer initializer = new DataSourceInitializer();
        initializer.setDataSource(dataSource);
        // The script runs on every start, and by default a failing statement aborts it. Its
        // statements must therefore succeed on tables that already exist.
        initializer.setDatabasePopulator(new ResourceDatabasePopulator(new ClassPathResource("monitor-schema.sql")));
        return initializer;
    }

    @Bean
    public IIntervalMetricDataStore minuteStore(@Qualifier("monitorJdbcTemplate") JdbcTemplate monitorJdbcTemplate) {
        // The bean names minuteStore and secondStore are the qualifiers OcpMetricPublishService
        // injects these stores by.
        return new JdbcIntervalMetricDataStore(monitorJdbcTemplate, 60);
    }

    @Bean
    public IIntervalMetricDataStore secondStore(@Qualifier("monitorJdbcTemplate") JdbcTemplate monitorJdbcTemplate) {
        return new JdbcIntervalMetricDataStore(monitorJdbcTemplate, 1);
    }
}
