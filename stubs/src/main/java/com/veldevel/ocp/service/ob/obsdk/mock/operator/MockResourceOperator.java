// Stand-in for the SDK's resource operator: unit configs kept in memory per cluster; no units exist without a cluster.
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

    private final Map<String, ObUnitConfig> unitConfigs;

    public MockResourceOperator(String clusterKey) {
        this.unitConfigs = UNIT_CONFIGS.computeIfAbsent(clusterKey, k -> new ConcurrentHashMap<>());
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
}
