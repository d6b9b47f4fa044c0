package com.veldevel.ocp.core.constant.compute;

/**
 * Exporter the host agent collects for a monitored service. The name is stored as the exporter
 * name.
 */
public enum HostMonitorTargetType {
    OBLB_SERVER,
    OBDNS_SERVER,
    OBLB_ETCD,
    OBDNS_ETCD,
    KEEPALIVED,
}
