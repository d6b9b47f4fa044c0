package com.veldevel.ocp.core.model.kms;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What a KMS access key id handed to a database tenant stands for: the credential it was made
 * from (see KmsKeyUtils.generateKmsAK).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KmsAKInfo {
    private String kmsProvider;
    private String endpoint;
    private String region;
    private String cmkId;
    private String accessKeySecretVersion;
}
