package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

/**
 * The resources each unit of a resource pool gets. Sizes are held in bytes; the *Size getters
 * give them in whole GiB.
 */
@Data
public class UnitConfig {

    private static final long GIB = 1024 * 1024 * 1024L;

    private String name;
    private Double minCpuCoreCount;
    private Double maxCpuCoreCount;
    private Long minMemoryByte;
    private Long maxMemoryByte;
    private Long logDiskSizeByte;

    public Long getMinMemorySize() {
        return toGib(minMemoryByte);
    }

    public Long getMaxMemorySize() {
        return toGib(maxMemoryByte);
    }

    public Long getLogDiskSize() {
        return toGib(logDiskSizeByte);
    }

    private static Long toGib(Long bytes) {
        return bytes == null ? null : bytes / GIB;
    }
}
