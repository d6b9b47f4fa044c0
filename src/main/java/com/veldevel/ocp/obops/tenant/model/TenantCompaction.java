package com.veldevel.ocp.obops.tenant.model;

import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;

import lombok.Data;

/**
 * The major compaction state of a tenant of the metadb ({@code tenantId} is the metadb id).
 */
@Data
public class TenantCompaction {

    private Long tenantId;
    private ObTenantCompactionStatus status;
    private Boolean suspend;
    private Long frozenScn;
    private Long lastScn;
}
