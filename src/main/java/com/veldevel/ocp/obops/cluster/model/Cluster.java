/*
 * Plain Lombok data holder for a cluster's identity, type, status, sync status and deployment
 * attributes, with the OCP cluster view and the rootservice list attached.
 */
package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;

import lombok.Data;

/**
 * A cluster as the service layer shows it.
 */
@Data
public class Cluster {
    private Long id;
    private String name;
    private Long obClusterId;
    private ObClusterType type;
    private ObClusterStatus status;
    private ObSyncStatus syncStatus;
    private ClusterAttributes attributes;

    private com.veldevel.ocp.core.common.OcpClusterView ocpCluster;

    /**
     * The cluster's rootservice list.
     */
    private java.util.List<com.veldevel.ocp.core.model.ob.RootServer> rootServers;
}
