package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.resource.model.ObUnit;
import com.veldevel.ocp.obsdk.operator.resource.model.ObUnitConfig;

import java.util.List;

/**
 * Unit configs and units of one cluster.
 */
public interface ResourceOperator {

    ObUnitConfig getUnitConfig(String name);

    /**
     * memorySize as the cluster takes it, for example "2G".
     */
    void modifyResourceUnitMemorySize(String unitConfigName, String memorySize);

    List<ObUnit> listAllUnits();

    /**
     * Creates a pool of unitCount units of the unit config in each of the zones.
     */
    void createResourcePool(String poolName, String unitConfigName, Long unitCount, List<String> zoneList);

    void dropResourcePool(String poolName);
}
