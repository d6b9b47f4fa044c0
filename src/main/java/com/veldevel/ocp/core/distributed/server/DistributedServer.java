package com.veldevel.ocp.core.distributed.server;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One instance of this program; its id is the address it serves at, "ip:port".
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DistributedServer {
    private String id;
    private String ip;
    private int port;
}
