/*
 * Credential secret for an object storage service: the storage type, endpoint, region and an
 * access key pair whose secret half is left out of toString.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.core.constant.credential.ObjectStorageType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Access to an object storage bucket service (S3, OSS, OBS, ...).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageSecret {

    private ObjectStorageType objectStorageType;

    private String endpoint;

    private String region;

    private String accessKeyId;

    /**
     * Paired with accessKeyId; this is the only field marked for masking.
     */
    @MaskField
    @ToString.Exclude
    private String accessKeySecret;
}
