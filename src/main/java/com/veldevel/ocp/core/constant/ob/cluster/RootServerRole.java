/*
 * Role of a root server: the leader or a follower.
 */
package com.veldevel.ocp.core.constant.ob.cluster;

public enum RootServerRole {
    LEADER,
    FOLLOWER,
}
