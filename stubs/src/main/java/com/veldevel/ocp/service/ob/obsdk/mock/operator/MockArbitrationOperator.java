// Stand-in for the SDK's arbitration operator: the cluster's arbitration service kept in memory per cluster; tenant switches go to the cluster's tenants (MockClusterTenantOperator); degraded tenants kept in memory per cluster.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.arbitration.model.ObArbitrationService;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MockArbitrationOperator implements ArbitrationOperator {

    private static final Map<String, ObArbitrationService> SERVICES = new ConcurrentHashMap<>();

    private static final Map<String, Set<String>> DEGRADED_TENANTS = new ConcurrentHashMap<>();

    private final String clusterKey;

    public MockArbitrationOperator(String clusterKey) {
        this.clusterKey = clusterKey;
    }

    /**
     * Empty while no arbitration service was added.
     */
    @Override
    public List<ObArbitrationService> listObArbitrationService() {
        List<ObArbitrationService> list = new ArrayList<>();
        ObArbitrationService service = SERVICES.get(clusterKey);
        if (service != null && service.getArbitrationService() != null) {
            list.add(service);
        }
        return list;
    }

    @Override
    public void addArbitrationService(String svrIp, Integer svrPort) {
        ObArbitrationService service = new ObArbitrationService();
        service.setArbitrationService(svrIp + ":" + svrPort);
        SERVICES.put(clusterKey, service);
    }

    @Override
    public void removeArbitrationService(String svrIp, Integer svrPort) {
        SERVICES.remove(clusterKey);
    }

    /**
     * Refused, as by the cluster, unless the old address is the cluster's arbitration service.
     */
    @Override
    public void replaceArbitrationService(String oldSvrIp, Integer oldSvrPort, String newSvrIp, Integer newSvrPort) {
        ObArbitrationService current = SERVICES.get(clusterKey);
        if (current == null || !(oldSvrIp + ":" + oldSvrPort).equals(current.getArbitrationService())) {
            throw new IllegalStateException("arbitration service " + oldSvrIp + ":" + oldSvrPort + " does not exist");
        }
        ObArbitrationService service = new ObArbitrationService();
        // the replacement is done at once: no previous service stays listed
        service.setArbitrationService(newSvrIp + ":" + newSvrPort);
        SERVICES.put(clusterKey, service);
    }

    @Override
    public void enableArbitrationService(String tenantName) {
        setTenantStatus(tenantName, TenantArbitrationStatus.ENABLED);
    }

    @Override
    public void disableArbitrationService(String tenantName) {
        setTenantStatus(tenantName, TenantArbitrationStatus.DISABLED);
    }

    private void setTenantStatus(String tenantName, TenantArbitrationStatus status) {
        new MockClusterTenantOperator(clusterKey).listTenant().stream()
                .filter(t -> t.getTenantName().equals(tenantName))
                .forEach(t -> t.setArbitrationServiceStatus(status));
    }

    @Override
    public List<String> listDegradedTenantNames() {
        return new ArrayList<>(DEGRADED_TENANTS.getOrDefault(clusterKey, Set.of()));
    }

    /**
     * A log stream of the tenant loses a replica (degraded: true) or gets it back (false).
     */
    public void setTenantDegraded(String tenantName, boolean degraded) {
        Set<String> tenants = DEGRADED_TENANTS.computeIfAbsent(clusterKey, k -> ConcurrentHashMap.newKeySet());
        if (degraded) {
            tenants.add(tenantName);
        } else {
            tenants.remove(tenantName);
        }
    }
}
