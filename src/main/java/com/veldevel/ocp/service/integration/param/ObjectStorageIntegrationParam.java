package com.veldevel.ocp.service.integration.param;

import com.veldevel.ocp.core.constant.credential.ObjectStorageType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An object storage integration as created, updated or validated; with an id, validation tests
 * the stored one.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageIntegrationParam {
    private Long id;
    private String name;
    private String description;
    private ObjectStorageType objectStorageType;
    private String endpoint;
    private String region;
    private String accessKeyId;
    private String accessKeySecret;
}
