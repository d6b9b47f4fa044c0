package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Points the jni_packages link under an observer's install path at a version.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MakeJniPackageSymlinkRequest {

    private String installPath;

    private String jniPackageVersion;
}
