/*
 * Request body for starting an arbitration service process. It carries the same install, run, user
 * and option fields as the observer start arguments, and adds a server address and port.
 */
package com.veldevel.ocp.executor.model.ob.request;

import com.veldevel.ocp.executor.model.ob.StartObServerProcessArguments;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Starts an arbitration service process.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartArbitrationServiceRequest {

    private String svrIp;

    private Integer svrPort;

    private String installPath;

    private String runPath;

    private String runUser;

    private String startupOptionString;

    /**
     * Reuses the observer's address type, so the process is given either a local IP or a network
     * device name.
     */
    private StartObServerProcessArguments.IpAddressType ipAddressType;
}
