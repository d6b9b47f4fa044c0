package com.veldevel.ocp.executor.model.pkg;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Where a downloaded package file lies and where it was installed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InstallPackageResult {

    private String packagePath;

    private String installPath;
}
