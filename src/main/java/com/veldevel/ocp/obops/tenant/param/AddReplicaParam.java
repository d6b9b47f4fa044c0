package com.veldevel.ocp.obops.tenant.param;

import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;

import lombok.Data;

/**
 * A replica to add to a tenant: its zone, its type and the resource pool made for it.
 */
@Data
public class AddReplicaParam {
    private String zoneName;
    private ReplicaType replicaType;
    private AddReplicaPoolParam resourcePool;

    @Data
    public static class AddReplicaPoolParam {
        private String unitSpecName;
        private Long unitCount;
    }
}
