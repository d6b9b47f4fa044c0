package com.veldevel.ocp.obops.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.obops.tenant.model.UnitConfig;

import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Unit specifications of tenants.
 */
@Service
public class UnitSpecService {

    /**
     * Whether the unit config has the spec's CPU, memory and log disk, sizes compared in bytes.
     */
    public boolean unitConfigEqualSpec(UnitConfig unitConfig, ObUnitSpecEntity unitSpec) {
        return Objects.equals(unitConfig.getMinCpuCoreCount(), unitSpec.getMinCpuCoreCount())
                && Objects.equals(unitConfig.getMaxCpuCoreCount(), unitSpec.getMaxCpuCoreCount())
                && Objects.equals(unitConfig.getMinMemoryByte(), unitSpec.getMinMemorySize())
                && Objects.equals(unitConfig.getMaxMemoryByte(), unitSpec.getMaxMemorySize())
                && Objects.equals(unitConfig.getLogDiskSizeByte(), unitSpec.getLogDiskSize());
    }
}
