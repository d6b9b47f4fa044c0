package com.veldevel.ocp.obops.common.model;

import java.util.List;

import lombok.Data;

/**
 * A zone of a cluster with its servers.
 */
@Data
public class Zone {
    private String name;
    private List<Server> servers;
}
