package com.veldevel.ocp.obops.cluster.model;

import lombok.Data;

/**
 * Where a shared-storage cluster keeps its data in object storage: the bucket path, and optional
 * extra storage parameters ("k=v&k2=v2") appended to the storage URI.
 */
@Data
public class ObjectStorageRef {
    private String path;
    private String performanceParams;
}
