/*
 * Names one installed package and its version as a host reports it.
 */
package com.veldevel.ocp.executor.model.compute;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A package installed on a host.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PackageInfo {

    private String packageName;

    private String version;
}
