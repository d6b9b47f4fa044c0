package com.veldevel.ocp.kms.spi.request;

import lombok.Data;

/**
 * ciphertextBlob is the Base64 text a generateDataKey result carried.
 */
@Data
public class DecryptDataKeyRequest {
    private String keyId;
    private String ciphertextBlob;
}
