package com.veldevel.ocp.obops.common.model;

import lombok.Data;

/**
 * A server of a cluster as the service layer shows it.
 */
@Data
public class Server {
    private Long id;
    private Long hostId;
    private String ip;
    /**
     * RPC port.
     */
    private Integer port;
    private Integer sqlPort;
    private Boolean withRootserver;
}
