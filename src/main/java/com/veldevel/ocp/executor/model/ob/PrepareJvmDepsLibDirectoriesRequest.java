package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Copies the JNI libraries into the JDK and links them under an observer's lib folder.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrepareJvmDepsLibDirectoriesRequest {

    private String installPath;

    private String runUser;

    private String runGroup;

    private String copySourcePath;

    private String copyTargetPath;

    private String symlinkSourcePath;

    private String symlinkTargetPath;
}
