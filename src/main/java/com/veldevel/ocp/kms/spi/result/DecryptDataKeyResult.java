package com.veldevel.ocp.kms.spi.result;

import lombok.Data;

/**
 * plaintext is Base64 text.
 */
@Data
public class DecryptDataKeyResult {
    private String keyId;
    private String plaintext;
}
