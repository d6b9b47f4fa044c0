package com.veldevel.ocp.core.mc.operation.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server of a database cluster, with the management instance that manages it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class McObServer {
    private Long ocpClusterId;
    private Long id;
    private Long hostId;
    private String ip;
    private Integer port;
    private Integer sqlPort;
}
