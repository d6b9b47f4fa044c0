/*
 * Lists the three partitioning kinds: range, hash or list.
 */
package com.veldevel.ocp.service.partition.model;

public enum PartitioningType {
    RANGE, HASH, LIST;
}
