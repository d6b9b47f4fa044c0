package com.veldevel.ocp.obsdk.operator;

/**
 * Freezes (minor compactions) and the state of major compactions.
 */
public interface CompactionOperator {

    void freezeObServer(String svrIp, Integer svrPort);

    void freezeTenant(String tenantName);

    Integer getMajorCompactingTenantCount();
}
