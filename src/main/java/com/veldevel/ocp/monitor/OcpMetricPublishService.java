package com.veldevel.ocp.monitor;

import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Publishes metric samples that jobs collect themselves into the monitor database, as samples of
 * the per-minute or of the per-second series. Each publish returns how many lines were stored.
 */
@Service
public class OcpMetricPublishService {

    @Autowired
    @Qualifier("minuteStore")
    private IIntervalMetricDataStore minuteStore;

    @Autowired
    @Qualifier("secondStore")
    private IIntervalMetricDataStore secondStore;

    public int publishMinute(MetricLine line) {
        return publishMinute(Collections.singletonList(line));
    }

    public int publishMinute(List<MetricLine> lines) {
        return minuteStore.store(lines);
    }

    public int publishSecond(MetricLine line) {
        return publishSecond(Collections.singletonList(line));
    }

    public int publishSecond(List<MetricLine> lines) {
        return secondStore.store(lines);
    }
}
