/*
 * Credential secret for a key management service: provider, endpoint, cmkId, region and an access
 * key pair, with the key secret left out of toString.
 */
package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.json.MaskField;

import lombok.Data;
import lombok.ToString;

/**
 * Access to a cloud vendor's key management service.
 */
@Data
public class KmsSecret {

    private String kmsProvider;

    private String kmsEndpoint;

    private String cmkId;

    private String accessKeyId;

    @MaskField
    @ToString.Exclude
    private String accessKeySecret;

    private String accessKeySecretVersion;

    private String region;
}
