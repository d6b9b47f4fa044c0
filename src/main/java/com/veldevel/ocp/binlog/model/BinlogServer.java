package com.veldevel.ocp.binlog.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A server of a binlog cluster: the host it runs on (its inner IP) and the port of its service.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogServer {

    private Long id;

    private Long hostId;

    private String ip;

    private Integer port;
}
