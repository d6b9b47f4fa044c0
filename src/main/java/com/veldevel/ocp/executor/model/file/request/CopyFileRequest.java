package com.veldevel.ocp.executor.model.file.request;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Copies a file; a target ending with "/" is a folder.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CopyFileRequest {

    private String sourcePath;

    private String targetPath;
}
