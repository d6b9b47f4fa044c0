package com.veldevel.ocp.monitor.model.metric;

import java.util.TreeMap;

/**
 * The labels of a metric, kept sorted by name.
 */
public class MetricLabels extends TreeMap<String, String> {

    public MetricLabels addLabel(String name, String value) {
        put(name, value);
        return this;
    }
}
