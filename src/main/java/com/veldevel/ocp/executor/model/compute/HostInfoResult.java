package com.veldevel.ocp.executor.model.compute;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Facts of a host as its agent reports them.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class HostInfoResult {

    private String hostname;

    private String architecture;

    private String osName;

    private List<String> cpuFlags;

    /**
     * With its unit, for example "128G".
     */
    private String totalMemory;
}
