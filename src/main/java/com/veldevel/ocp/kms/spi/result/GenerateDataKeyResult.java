package com.veldevel.ocp.kms.spi.result;

import lombok.Data;

/**
 * plaintext and ciphertextBlob are Base64 text.
 */
@Data
public class GenerateDataKeyResult {
    private String keyId;
    private String plaintext;
    private String ciphertextBlob;
}
