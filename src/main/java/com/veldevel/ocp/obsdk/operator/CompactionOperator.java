package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.compaction.model.ObTenantCompaction;

import java.util.List;

/**
 * Freezes (minor compactions) and the state of major compactions.
 */
public interface CompactionOperator {

    void freezeObServer(String svrIp, Integer svrPort);

    void freezeTenant(String tenantName);

    Integer getMajorCompactingTenantCount();

    /**
     * The major compaction state of every tenant.
     */
    List<ObTenantCompaction> listTenantCompactions();

    void majorFreezeTenant(String tenantName);
}
