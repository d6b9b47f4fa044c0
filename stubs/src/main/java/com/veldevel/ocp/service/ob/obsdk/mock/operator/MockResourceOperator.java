// Stand-in for the SDK's resource operator: unit configs and resource pools kept in memory per cluster; no units exist without a cluster.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.common.unit.DataSize;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MockResourceOperator implements ResourceOperator {

    private static final Map<String, Map<String, ObUnitConfig>> UNIT_CONFIGS = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, String>> POOLS = new ConcurrentHashMap<>();

    private final Map<String, ObUnitConfig> unitConfigs;

    /**
     * Pool name to unit config name.
     */
    private final Map<String, String> pools;

    public MockResourceOperator(String clusterKey) {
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

    @Override
    public List<ObUnit> listAllUnits() {
        return Collections.emptyList();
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
