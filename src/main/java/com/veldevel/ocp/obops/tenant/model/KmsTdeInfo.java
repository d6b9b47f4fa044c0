package com.veldevel.ocp.obops.tenant.model;

import lombok.Data;

/**
 * What a tenant's transparent encryption needs of a KMS key: the provider, where it is, the master
 * key and the version of the access key secret.
 */
@Data
public class KmsTdeInfo {
    private String kmsProvider;
    private String endpoint;
    private String region;
    private String cmkId;
    private String accessKeySecretVersion;
}
