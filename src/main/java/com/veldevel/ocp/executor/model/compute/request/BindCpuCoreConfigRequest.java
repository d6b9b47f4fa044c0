package com.veldevel.ocp.executor.model.compute.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Binds (or unbinds) a process to a range of CPU cores, e.g. "0-15".
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BindCpuCoreConfigRequest {

    private Integer pid;

    private String bindOperation;

    private String cpuCoreBindRange;
}
