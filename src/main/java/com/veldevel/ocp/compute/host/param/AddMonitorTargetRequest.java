package com.veldevel.ocp.compute.host.param;

import java.util.Map;

import lombok.Data;

/**
 * Monitor targets to add for a service on hosts.
 */
public class AddMonitorTargetRequest {

    /**
     * The targets of one host: monitor target type name (e.g. "OBLB_SERVER") to exporter info
     * (e.g. its port).
     */
    @Data
    public static class HostMonitorInfo {
        private Long hostId;
        private Map<String, String> monitorInfo;
    }
}
