package com.veldevel.ocp.obops.tenant.model;

import java.util.List;

import lombok.Data;

/**
 * A resource pool of a tenant in a cluster.
 */
@Data
public class ResourcePool {
    private String name;
    private String unitConfigName;
    private Long unitCount;
    private List<String> zoneList;
    /**
     * The unit config the pool's units are made from.
     */
    private UnitConfig unitConfig;
}
