// Stand-in for the SDK's compaction operator: per-cluster compaction state kept in memory for the tenants of the cluster; a major freeze completes at once, as there is no data to merge.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;
import com.veldevel.ocp.obsdk.operator.CompactionOperator;
import com.veldevel.ocp.obsdk.operator.compaction.model.ObTenantCompaction;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MockCompactionOperator implements CompactionOperator {

    private static final Map<String, Map<Long, ObTenantCompaction>> COMPACTIONS = new ConcurrentHashMap<>();

    private final Map<Long, ObTenantCompaction> compactions;

    private final String clusterKey;

    public MockCompactionOperator(String clusterKey) {
        this.clusterKey = clusterKey;
        this.compactions = COMPACTIONS.computeIfAbsent(clusterKey, k -> new ConcurrentHashMap<>());
    }

    @Override
    public void freezeObServer(String svrIp, Integer svrPort) {
    }

    @Override
    public void freezeTenant(String tenantName) {
        for (ObTenant tenant : tenants(tenantName)) {
            ObTenantCompaction compaction = compaction(tenant.getTenantId());
            synchronized (compaction) {
                compaction.setFreezeCount(compaction.getFreezeCount() + 1);
            }
        }
    }

    @Override
    public Integer getMajorCompactingTenantCount() {
        return (int) listTenantCompactions().stream()
                .filter(c -> c.getStatus() != ObTenantCompactionStatus.IDLE).count();
    }

    @Override
    public List<ObTenantCompaction> listTenantCompactions() {
        List<ObTenantCompaction> result = new ArrayList<>();
        for (ObTenant tenant : new MockClusterTenantOperator(clusterKey).listTenant()) {
            ObTenantCompaction compaction = compaction(tenant.getTenantId());
            synchronized (compaction) {
                ObTenantCompaction copy = new ObTenantCompaction();
                copy.setObTenantId(compaction.getObTenantId());
                copy.setStatus(compaction.getStatus());
                copy.setFrozenScn(compaction.getFrozenScn());
                copy.setLastScn(compaction.getLastScn());
                copy.setSuspend(compaction.getSuspend());
                copy.setFreezeCount(compaction.getFreezeCount());
                result.add(copy);
            }
        }
        return result;
    }

    @Override
    public void majorFreezeTenant(String tenantName) {
        List<ObTenant> tenants = tenants(tenantName);
        if (tenants.isEmpty()) {
            throw new IllegalArgumentException("Unknown tenant " + tenantName);
        }
        long scn = System.currentTimeMillis() * 1_000_000L;
        for (ObTenant tenant : tenants) {
            ObTenantCompaction compaction = compaction(tenant.getTenantId());
            synchronized (compaction) {
                compaction.setFrozenScn(scn);
                compaction.setLastScn(scn);
            }
        }
    }

    private List<ObTenant> tenants(String tenantName) {
        return new MockClusterTenantOperator(clusterKey).listTenant().stream()
                .filter(t -> tenantName.equals(t.getTenantName())).toList();
    }

    private ObTenantCompaction compaction(Long obTenantId) {
        return compactions.computeIfAbsent(obTenantId, id -> {
            ObTenantCompaction c = new ObTenantCompaction();
            c.setObTenantId(id);
            c.setStatus(ObTenantCompactionStatus.IDLE);
            c.setFrozenScn(0L);
            c.setLastScn(0L);
            c.setSuspend(false);
            c.setFreezeCount(0L);
            return c;
        });
    }
}
