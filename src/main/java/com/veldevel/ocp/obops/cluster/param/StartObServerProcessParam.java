package com.veldevel.ocp.obops.cluster.param;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where and how an observer process of a cluster starts: its address and ports, its zone, the
 * root servers to join, extra startup options ("k=v,k2=v2"), the config URL of the cluster and
 * extra library paths.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartObServerProcessParam {

    private String serverIp;

    private Integer sqlPort;

    private Integer svrPort;

    private String zoneName;

    private List<String> rootServerIps;

    private String optionString;

    private String configUrl;

    private String additionalLibPath;
}
