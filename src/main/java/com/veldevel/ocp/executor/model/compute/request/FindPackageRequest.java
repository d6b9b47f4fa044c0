package com.veldevel.ocp.executor.model.compute.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Installed packages whose name matches the pattern (a regular expression).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FindPackageRequest {

    private String packageName;
}
