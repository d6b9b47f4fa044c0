package com.veldevel.ocp.monitor.model.metric;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A time series: the metric name and its labels, e.g. ob_cluster_sync{app="OB",ob_cluster_name="c1"}.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Metric {

    private String name;

    private Map<String, String> labels;
}
