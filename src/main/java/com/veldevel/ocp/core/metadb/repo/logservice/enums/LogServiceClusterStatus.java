package com.veldevel.ocp.core.metadb.repo.logservice.enums;

/**
 * Status of a log service cluster. DEPRECATED marks one that was unbound from its database
 * cluster.
 */
public enum LogServiceClusterStatus {
    DEPRECATED,
}
