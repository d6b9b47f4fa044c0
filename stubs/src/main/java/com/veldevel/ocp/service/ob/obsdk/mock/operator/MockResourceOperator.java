// Stand-in for the SDK's resource operator: unit configs and resource pools kept in memory per cluster; the units are those of the cluster's tenants on its servers.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MockResourceOperator implements ResourceOperator {

    private static final Map<String, Map<String, ObUnitConfig>> UNIT_CONFIGS = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, String>> POOLS = new ConcurrentHashMap<>();

    private final String clusterKey;

    private final Map<String, ObUnitConfig> unitConfigs;

    /**
     * Pool name to unit config name.
     */
    private final Map<String, String> pools;

    public MockResourceOperator(String clusterKey) {
        this.clusterKey = clusterKey;
        this.unitConfigs = UNIT_CONFIGS.computeIfAbsent(clusterKey, k -> new ConcurrentHashMap<>());
        this.pools = POOLS.computeIfAbsent(clusterKey, k -> new ConcurrentHashMap<>());
    }

    /**
     * Null for a config never written here.
     */
    @Override
    public ObUnitConfig getUnitConfig(String name) {
        return unitConfigs.get(name);
    }

    @Override
    public void modifyResourceUnitMemorySize(String unitConfigName, String memorySize) {
        ObUnitConfig config = unitConfigs.computeIfAbsent(unitConfigName, n -> {
            ObUnitConfig c = new ObUnitConfig();
            c.setName(n);
            return c;
        });
        config.setMaxMemory(DataSize.parse(memorySize).toBytes());
    }

    /**
     * A unit of each tenant of the cluster on each of its servers in a zone of the tenant's locality.
     */
    @Override
    public List<ObUnit> listAllUnits() {
        List<ObServer> servers = new MockTopologyClusterOperator(clusterKey).listServers();
        List<ObUnit> units = new ArrayList<>();
        for (ObTenant tenant : new MockClusterTenantOperator(clusterKey).listTenant()) {
            List<String> zones = List.of(String.valueOf(tenant.getLocality()).replaceAll("[^,]*@", "").split(","));
            servers.stream().filter(server -> zones.contains(server.getZone())).forEach(server -> {
                ObUnit unit = new ObUnit();
                unit.setTenantId(tenant.getTenantId());
                unit.setSvrIp(server.getSvrIp());
                unit.setSvrPort(server.getSvrPort());
                units.add(unit);
            });
        }
        return units;
    }

    /**
     * Fails like the cluster does when a pool of this name exists.
     */
    @Override
    public void createResourcePool(String poolName, String unitConfigName, Long unitCount, List<String> zoneList) {
        if (pools.putIfAbsent(poolName, unitConfigName) != null) {
            throw new IllegalStateException("resource pool exists: " + poolName);
        }
    }

    @Override
    public void dropResourcePool(String poolName) {
        pools.remove(poolName);
    }
}
