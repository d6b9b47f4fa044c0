/*
 * Read model that BinlogClusterService builds, holding the cluster's servers and the tenant binlog
 * instances linked to it.
 */
package com.veldevel.ocp.binlog.model;

import com.veldevel.ocp.core.model.binlog.BinlogInstance;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A binlog service cluster and its servers.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BinlogCluster {

    /**
     * The cluster's metadb id.
     */
    private Long id;

    private String name;

    private List<BinlogServer> servers;

    private List<BinlogInstance> instances;
}
