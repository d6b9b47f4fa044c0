package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.List;

/**
 * Keeps metric samples collected at one interval (e.g. every minute).
 */
public interface IIntervalMetricDataStore {

    /**
     * Returns how many of the lines were stored.
     */
    int store(List<MetricLine> lines);
}
