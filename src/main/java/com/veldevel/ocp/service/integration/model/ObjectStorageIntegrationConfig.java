/*
 * Carries an object storage integration's id, name, type, endpoint, region, access key id and
 * description, plus the resources that use it.
 */
package com.veldevel.ocp.service.integration.model;

import com.veldevel.ocp.core.constant.credential.ObjectStorageType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageIntegrationConfig {

    private Long id;

    private String name;

    private ObjectStorageType objectStorageType;

    private String endpoint;

    private String region;

    private String accessKeyId;

    private String description;

    /**
     * Has one entry per using resource; the builder and no-args constructor leave it null unless
     * it is set.
     */
    private List<ObjectStorageCredentialUsage> credentialUsages;
}
