package com.veldevel.ocp.core.model.obproxy;

import lombok.Data;

/**
 * A proxy server as shown with its cluster.
 */
@Data
public class ObproxyServer {
    private Long id;
    private Long hostId;
    private String ip;
}
