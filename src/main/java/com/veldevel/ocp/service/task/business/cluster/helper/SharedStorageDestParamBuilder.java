/*
 * Builds the separate string parts used to add or drop an S3 destination: the path with host, the
 * access credentials, and an attribute string. No arguments are validated, so null secrets, refs
 * or endpoints fail with whatever the calls raise.
 */
package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.obops.cluster.model.ObjectStorageRef;

public final class SharedStorageDestParamBuilder {

    /**
     * Attribute used when the ref carries no performance parameters.
     */
    private static final String DEFAULT_ATTRIBUTE = "max_iops=0&max_bandwidth=0GB";

    private SharedStorageDestParamBuilder() {}

    /**
     * The add path is the drop path plus s3_region, when a region is set.
     */
    public static String buildAddPath(ObjectStorageSecret secret, ObjectStorageRef ref) {
        StringBuilder sb = new StringBuilder(buildDropPath(secret, ref));
        if (StringUtils.isNotEmpty(secret.getRegion())) {
            sb.append("&s3_region=").append(secret.getRegion());
        }
        return sb.toString();
    }

    public static String buildDropPath(ObjectStorageSecret secret, ObjectStorageRef ref) {
        // The drop path never carries region or credentials.
        return "s3://" + ref.getPath() + "?host=" + normalizeHost(secret.getEndpoint());
    }

    public static String buildAccessInfo(ObjectStorageSecret secret) {
        return "access_id=" + secret.getAccessKeyId() + "&access_key=" + secret.getAccessKeySecret();
    }

    public static String buildAttribute(ObjectStorageRef ref) {
        // Returns the ref's performance parameters unchanged when they are non-empty, otherwise
        // the default limits.
        return StringUtils.isNotEmpty(ref.getPerformanceParams()) ? ref.getPerformanceParams() : DEFAULT_ATTRIBUTE;
    }

    private static String normalizeHost(String endpoint) {
        if (endpoint.startsWith("http://") || endpoint.startsWith("https://")) {
            return endpoint;
        }
        return "http://" + endpoint;
    }
}
