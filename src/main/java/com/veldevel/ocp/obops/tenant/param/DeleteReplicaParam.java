package com.veldevel.ocp.obops.tenant.param;

import lombok.Data;

/**
 * A replica to remove from a tenant, by its zone.
 */
@Data
public class DeleteReplicaParam {
    private String zoneName;
}
