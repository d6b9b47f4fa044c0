/*
 * Checks that OcpMetricPublishService writes metric lines to the monitor database's metric_data
 * table. Lines published per minute are stored with interval_seconds 60, and lines published per
 * second with 1. Each publish call returns the number of lines written. The rows are found
 * afterwards through a metric name unique to the run, then deleted.
 */
package com.veldevel.ocp.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLabels;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest
class OcpMetricPublishServiceTest {

    @Autowired
    private OcpMetricPublishService publishService;

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Test
    void linesAreWrittenToTheMonitorDatabaseWithTheirInterval() {
        // nanoTime makes the name unique, so the query below sees only this run's rows.
        String name = "publish_test_" + System.nanoTime();
        // Labels given as b then a are expected back sorted by key as JSON, as the check on the
        // first row shows.
        assertEquals(2, publishService.publishMinute(List.of(
                new MetricLine(new Metric(name, Map.of("b", "2", "a", "1")), 1.5, 1000L),
                new MetricLine(name, new MetricLabels().addLabel("a", "3"), 0, 1000L))));
        assertEquals(1, publishService.publishSecond(new MetricLine(name, new MetricLabels(), 7, 1001L)));

        // Ordering by id gives insertion order: rows 0 and 1 come from publishMinute and row 2
        // from publishSecond.
        List<Map<String, Object>> rows = monitorJdbcTemplate.queryForList("SELECT interval_seconds, labels, value"
                + " FROM metric_data WHERE metric_name = ? ORDER BY id", name);
        assertEquals(3, rows.size());
        assertEquals(60, ((Number) rows.get(0).get("interval_seconds")).intValue());
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", rows.get(0).get("labels"));
        assertEquals(1, ((Number) rows.get(2).get("interval_seconds")).intValue());
        assertEquals(7.0, ((Number) rows.get(2).get("value")).doubleValue());
        monitorJdbcTemplate.update("DELETE FROM metric_data WHERE metric_name = ?", name);
    }
}
