package com.veldevel.ocp.obsdk.operator.resource.model;

import lombok.Data;

/**
 * A unit config: the resources each unit made from it gets.
 */
@Data
public class ObUnitConfig {

    private String name;
    /**
     * Bytes.
     */
    private Long maxMemory;
}
