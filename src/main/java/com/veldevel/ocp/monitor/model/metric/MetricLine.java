package com.veldevel.ocp.monitor.model.metric;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One sample of a metric: its value at a time in epoch seconds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetricLine {

    private Metric metric;

    private double value;

    private long timestamp;

    public MetricLine(String name, MetricLabels labels, double value, long timestamp) {
        this(new Metric(name, labels), value, timestamp);
    }
}
