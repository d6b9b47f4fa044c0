package com.veldevel.ocp.compute.host;

import com.veldevel.ocp.core.model.host.HardwareConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Short reads of a saved host; a missing host fails with COMMON_NOT_FOUND.
 */
@Component
public class HostManager {

    @Autowired
    private HostServiceManager hostServiceManager;

    public String getInnerIpAddress(Long hostId) {
        return hostServiceManager.nullSafeGet(hostId).getInnerIpAddress();
    }

    /**
     * Null when the host's hardware is not known yet.
     */
    public HardwareConfig getHardwareConfig(Long hostId) {
        return hostServiceManager.nullSafeGet(hostId).getHardwareConfig();
    }
}
