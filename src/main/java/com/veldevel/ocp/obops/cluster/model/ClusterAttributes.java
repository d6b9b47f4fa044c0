package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.DiskPathStyle;

import lombok.Data;

/**
 * Deployment settings of a cluster, kept as JSON in ObClusterEntity.attributesJson.
 */
@Data
public class ClusterAttributes {
    private String installPath;
    private String runPath;
    private String dataDiskPath;
    private String logDiskPath;
    private String operatingSystemUser;
    private Integer sqlPort;
    private Integer svrPort;
    /**
     * Null unless the cluster keeps its data in object storage.
     */
    private ObjectStorageRef objectStorageRef;

    /**
     * Reads the JSON form; null or empty JSON gives empty attributes.
     */
    public static ClusterAttributes from(String json) {
        ClusterAttributes attributes = JsonUtils.fromJson(json, ClusterAttributes.class);
        return attributes == null ? new ClusterAttributes() : attributes;
    }

    /**
     * How the data and log folders are laid out under their disk paths; null for the default.
     */
    private DiskPathStyle diskPathStyle;
}
