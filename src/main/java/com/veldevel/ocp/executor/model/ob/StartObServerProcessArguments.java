package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What the agent needs to start an observer process.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartObServerProcessArguments {

    private String installPath;

    private String runPath;

    private String runUser;

    private String startupOptionString;

    private ObServerStartupMode startupMode;

    private IpAddressType ipAddressType;

    /**
     * Whether the process is told its address as an IP or as the name of a network device.
     */
    public enum IpAddressType {
        LOCAL_IP,
        DEVICE_NAME,
    }
}
