package com.veldevel.ocp.executor.model.compute.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Removes installed packages whose name matches the pattern; installPrefix names the folder of a tarball install.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UninstallPackageRequest {

    private String packageName;

    private String installPrefix;
}
