package com.veldevel.ocp.service.partitioning;

/**
 * Partitioning type of a table.
 */
public enum PartitioningType {
    RANGE,
    HASH,
    LIST
}
