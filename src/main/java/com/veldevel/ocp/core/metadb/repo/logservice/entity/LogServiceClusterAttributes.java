package com.veldevel.ocp.core.metadb.repo.logservice.entity;

import lombok.Data;

/**
 * Settings of a log service cluster kept as JSON in its attributes column.
 */
@Data
public class LogServiceClusterAttributes {
    /**
     * Bucket and path in the object storage where the cluster keeps its logs.
     */
    private String objectStoragePath;
}
