package com.veldevel.ocp.obsdk.enums;

/**
 * Role of a replica in its group.
 */
public enum PartitionRole {
    LEADER,
    FOLLOWER,
}
