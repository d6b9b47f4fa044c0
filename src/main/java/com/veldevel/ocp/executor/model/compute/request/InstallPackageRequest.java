package com.veldevel.ocp.executor.model.compute.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Downloads a package into downloadPath and installs it, under installPath when given. sha1sum holds the checksum, of checksumAlgorithm.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class InstallPackageRequest {

    private String downloadUrl;

    private String downloadPath;

    private String fileName;

    private String sha1sum;

    private String checksumAlgorithm;

    private String installPath;
}
