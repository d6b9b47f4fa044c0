/*
 * Mutable Lombok bean of string credentials and connection settings for a KMS SDK client; each
 * field stays null until set.
 */
package com.veldevel.ocp.service.kms.model;

import lombok.Data;

@Data
public class KmsSdkClientCredential {

    private String accessKeyId;

    private String accessKeySecret;

    private String endPoint;

    private String region;

    private String accessKeySecretVersion;

    private String jnTassInitConfig;
}
