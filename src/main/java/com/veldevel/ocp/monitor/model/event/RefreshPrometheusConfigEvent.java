package com.veldevel.ocp.monitor.model.event;

import lombok.Data;

/**
 * Sent to every instance when the metrics query server settings change: its address, port and
 * login.
 */
@Data
public class RefreshPrometheusConfigEvent {

    private String username;

    private String password;

    private String address;

    private Integer port;
}
