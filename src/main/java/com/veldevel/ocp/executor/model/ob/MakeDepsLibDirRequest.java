package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Creates the folder of the JNI packages of a version under an observer's install path.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class MakeDepsLibDirRequest {

    private String installPath;

    private String jniPackageVersion;
}
