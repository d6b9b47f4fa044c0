package com.veldevel.ocp.obops.cluster.model;

/**
 * Which clusters managed by other OCP clusters a listing includes besides the local ones.
 */
public enum WithRemote {
    NONE,
}
