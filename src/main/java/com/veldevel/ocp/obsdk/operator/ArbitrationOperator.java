package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.arbitration.model.ObArbitrationService;

import java.util.List;

/**
 * The arbitration service of one cluster and its use by tenants.
 */
public interface ArbitrationOperator {

    List<ObArbitrationService> listObArbitrationService();

    void addArbitrationService(String svrIp, Integer svrPort);

    void removeArbitrationService(String svrIp, Integer svrPort);

    void replaceArbitrationService(String oldSvrIp, Integer oldSvrPort, String newSvrIp, Integer newSvrPort);

    void enableArbitrationService(String tenantName);

    void disableArbitrationService(String tenantName);

    /**
     * Names of the tenants with a log stream that runs degraded while the arbitration service
     * stands in for a lost replica.
     */
    List<String> listDegradedTenantNames();
}
