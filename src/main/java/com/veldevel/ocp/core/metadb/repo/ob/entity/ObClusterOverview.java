package com.veldevel.ocp.core.metadb.repo.ob.entity;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

/**
 * The plain columns of a cluster, without its zones, servers and tenants.
 */
public interface ObClusterOverview {

    Long getId();

    String getName();

    Long getObClusterId();

    String getObVersion();

    ObClusterStatus getStatus();

    String getAttributesJson();

    String getCreator();
}
