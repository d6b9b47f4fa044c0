package com.veldevel.ocp.executor.model.file.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Paths to remove; a path may end with a "*" pattern.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RemoveFilesRequest {

    private List<String> pathList;
}
