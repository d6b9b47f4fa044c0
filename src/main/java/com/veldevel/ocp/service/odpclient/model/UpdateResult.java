/*
 * Per-node outcomes; ODP_INACTIVE means the local ODP client was unreachable.
 */
package com.veldevel.ocp.service.odpclient.model;

public enum UpdateResult {
    SUCCESSFUL,
    FAILED,
    ODP_INACTIVE
}
