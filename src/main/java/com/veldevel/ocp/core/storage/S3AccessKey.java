package com.veldevel.ocp.core.storage;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Where and as whom an S3-compatible object storage is reached.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class S3AccessKey {
    private String region;
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;

    /**
     * Strips surrounding blanks from every field; null fields stay null.
     */
    public void trim() {
        region = StringUtils.trim(region);
        endpoint = StringUtils.trim(endpoint);
        accessKeyId = StringUtils.trim(accessKeyId);
        accessKeySecret = StringUtils.trim(accessKeySecret);
    }
}
