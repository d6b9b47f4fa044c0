package com.veldevel.ocp.executor.model.compute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether the process is bound to its cores now.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BindCpuCoreResult {

    private Boolean enabled;
}
