package com.veldevel.ocp.obops.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Access to the object storage bucket that holds backups.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageSecretModel {
    private String endpoint;
    private String accessKeyId;
    @ToString.Exclude
    private String accessKeySecret;
}
