package com.veldevel.ocp.core.model.odp;

import lombok.Data;

/**
 * One row of a proxy's memory report: a module and the bytes it holds.
 */
@Data
public class ProxyMemory {
    private String name;
    private Long memory;
}
