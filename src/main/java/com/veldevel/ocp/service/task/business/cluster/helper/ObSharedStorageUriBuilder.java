package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.obops.cluster.model.ObjectStorageRef;

public final class ObSharedStorageUriBuilder {

    private ObSharedStorageUriBuilder() {}

    public static String buildSharedStorageInfo(ObjectStorageSecret secret, ObjectStorageRef ref) {
        validate(secret, ref);
        // The performance parameters, when present, are appended raw after '&', following
        // credentials and region.
        StringBuilder sb = buildBaseS3Uri(secret, ref.getPath());
        if (StringUtils.isNotEmpty(ref.getPerformanceParams())) {
            sb.append('&').append(ref.getPerformanceParams());
        }
        return sb.toString();
    }

    /**
     * Validates its own arguments because it takes a bare path and no ObjectStorageRef.
     */
    public static String buildLogserviceAccessPoint(ObjectStorageSecret secret, String objectStoragePath,
            Long logServiceObClusterId) {
        if (secret == null) {
            throw new IllegalArgumentException("ObjectStorageSecret is required");
        }
        if (StringUtils.isEmpty(objectStoragePath)) {
            throw new IllegalArgumentException("objectStoragePath is required");
        }
        if (logServiceObClusterId == null) {
            throw new IllegalArgumentException("logServiceClusterId is required");
        }
        return buildBaseS3Uri(secret, objectStoragePath)
                .append("&logservice_cluster_id=").append(logServiceObClusterId)
                .toString();
    }

    public static String buildDestPath(ObjectStorageSecret secret, ObjectStorageRef ref) {
        validate(secret, ref);
        // Path and host only, with no access keys or region.
        return  buildPathWithHost(secret, ref.getPath()).toString();
    }

    private static StringBuilder buildPathWithHost(ObjectStorageSecret secret, String objectStoragePath) {
        // A null or empty endpoint is rejected here, so every public builder fails the same way
        // without one.
        if (StringUtils.isEmpty(secret.getEndpoint())) {
            throw new IllegalArgumentException("endpoint is required");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("s3://").append(objectStoragePath);
        String endpoint = secret.getEndpoint();
        if (!(endpoint.startsWith("http://") || endpoint.startsWith("https://"))) {
            sb.append("?host=http://").append(endpoint);
        } else {
            sb.append("?host=").append(endpoint);
        }
        return sb;
    }

    private static StringBuilder buildBaseS3Uri(ObjectStorageSecret secret, String objectStoragePath) {
        StringBuilder sb = buildPathWithHost(secret, objectStoragePath);
        sb.append("&access_id=").append(secret.getAccessKeyId());
        sb.append("&access_key=").append(secret.getAccessKeySecret());
        // s3_region is appended only when the region is non-empty.
        if (StringUtils.isNotEmpty(secret.getRegion())) {
            sb.append("&s3_region=").append(secret.getRegion());
        }

        return sb;
    }

    /**
     * Shared checks for the two builders that take a ref: secret and ref must be non-null and the
     * ref path non-empty.
     */
    private static void validate(ObjectStorageSecret secret, ObjectStorageRef ref) {
        if (secret == null) {
            throw new IllegalArgumentException("ObjectStorageSecret is required");
        }
        if (ref == null) {
            throw new IllegalArgumentException("ObjectStorageRef is required");
        }
        if (StringUtils.isEmpty(ref.getPath())) {
            throw new IllegalArgumentException("path is required");
        }
    }
}
