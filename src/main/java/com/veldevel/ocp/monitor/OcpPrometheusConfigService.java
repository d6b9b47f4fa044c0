package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.monitor.model.event.RefreshPrometheusConfigEvent;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The metrics server this instance queries, and whether metrics are collected and kept there.
 */
@Slf4j
@Service
public class OcpPrometheusConfigService {

    static final String PROMETHEUS = "prometheus";
    static final String LOCAL = "local";

    @Autowired
    private PropertyService propertyService;

    private volatile RefreshPrometheusConfigEvent queryConfig;

    /**
     * Takes the metrics server settings sent to every instance as this instance's query settings.
     */
    public void processRefreshEvent(RefreshPrometheusConfigEvent event) {
        queryConfig = event;
        log.info("Prometheus query config of this instance: address={}, port={}", event.getAddress(),
                event.getPort());
    }

    /**
     * Status 1 (enabled) makes the metrics server the place metrics are collected for and kept in;
     * any other status puts both back to local.
     */
    public void changeCollectAndServiceType(int status) {
        String type = status == 1 ? PROMETHEUS : LOCAL;
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.monitor.metric.service-type", type);
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.monitor.metric.collect-service-type", type);
    }
}
