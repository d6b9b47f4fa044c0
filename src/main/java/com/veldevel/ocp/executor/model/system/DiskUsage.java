package com.veldevel.ocp.executor.model.system;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Size and use of the file system that holds a path, in bytes.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DiskUsage {

    private String path;

    private Long totalSizeBytes;

    private Long usedSizeBytes;

    private Long availableSizeBytes;
}
