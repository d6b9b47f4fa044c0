package com.veldevel.ocp.core.mc.enums;

/**
 * Role of a management instance among the instances that manage clusters together.
 */
public enum OcpClusterRole {
    LEADER,
    FOLLOWER,
    CANDIDATE;

    public boolean isLeader() {
        return this == LEADER;
    }

    public boolean isNotLeader() {
        return this != LEADER;
    }
}
