/*
 * Holds, through its builder, what starting one arbitration process needs: the host, version,
 * install and run paths, run user, server address and ports, and extra startup settings as
 * name-value pairs.
 */
package com.veldevel.ocp.service.ob;

import java.util.Map;

import lombok.Builder;
import lombok.Data;

/**
 * What starting an arbitration service process takes.
 */
@Data
@Builder
public class StartArbitrationProcessParam {

    private Long hostId;

    private String version;

    private String installPath;

    private String runPath;

    private String runUser;

    private String svrIp;

    private Integer svrPort;

    private Integer monitorPort;

    private Map<String, String> startupParameters;
}
