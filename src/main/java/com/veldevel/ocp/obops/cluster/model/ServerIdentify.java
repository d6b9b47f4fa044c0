package com.veldevel.ocp.obops.cluster.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where an observer lives: its host, IP, RPC port and SQL port.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ServerIdentify {

    private Long hostId;

    private String ip;

    private Integer port;

    private Integer sqlPort;
}
