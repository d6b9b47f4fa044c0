package com.veldevel.ocp.obsdk.operator.cluster.model;

/**
 * One entry of the server event history.
 */
public class ServerEvent {
}
