package com.veldevel.ocp.obsdk.operator.compaction.model;

import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;

import lombok.Data;

/**
 * Major compaction state of one tenant, and how many freezes (mini compactions) it has had.
 */
@Data
public class ObTenantCompaction {

    private Long obTenantId;
    private ObTenantCompactionStatus status;
    private Long frozenScn;
    private Long lastScn;
    private Boolean suspend;
    private Long freezeCount;
}
