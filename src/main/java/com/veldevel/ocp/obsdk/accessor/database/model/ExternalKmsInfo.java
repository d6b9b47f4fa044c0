package com.veldevel.ocp.obsdk.accessor.database.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The external key service a tenant's transparent encryption uses; stored as JSON in a tenant
 * parameter.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExternalKmsInfo {

    private String kmsHost;
    private String accessKeyId;
    private String accessKeySecret;
    private String tdeCmkId;
}
