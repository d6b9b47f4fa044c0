package com.veldevel.ocp.monitor;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Writes metric samples into the table metric_data of the monitor database, tagged with the
 * interval they were collected at; the labels are stored as JSON sorted by name.
 */
public class JdbcIntervalMetricDataStore implements IIntervalMetricDataStore {

    private static final String INSERT = "INSERT INTO metric_data"
            + " (interval_seconds, metric_name, labels, value, collect_time) VALUES (?, ?, ?, ?, ?)";

    private final JdbcTemplate jdbcTemplate;

    private final int intervalSeconds;

    public JdbcIntervalMetricDataStore(JdbcTemplate jdbcTemplate, int intervalSeconds) {
        this.jdbcTemplate = jdbcTemplate;
        this.intervalSeconds = intervalSeconds;
    }

    @Override
    public int store(List<MetricLine> lines) {
        if (lines.isEmpty()) {
            return 0;
        }
        List<Object[]> rows = lines.stream()
                .map(line -> new Object[] {intervalSeconds, line.getMetric().getName(),
                        JsonUtils.toJson(new TreeMap<>(line.getMetric().getLabels())), line.getValue(),
                        line.getTimestamp()})
                .collect(Collectors.toList());
        int[] counts = jdbcTemplate.batchUpdate(INSERT, rows);
        // a driver that cannot tell the count of a batched row reports SUCCESS_NO_INFO (-2)
        return (int) Arrays.stream(counts).filter(c -> c > 0 || c == Statement.SUCCESS_NO_INFO).count();
    }
}
