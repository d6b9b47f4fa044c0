/*
 * Response holding a key ID and a data key in both ciphertext and plaintext string form, with
 * status fields inherited from KmsBaseInfo.
 */
package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GenerateDataKeyInfo extends KmsBaseInfo {

    @JsonProperty("KeyId")
    private String keyId;

    @JsonProperty("CiphertextBlob")
    private String ciphertextBlob;

    @JsonProperty("Plaintext")
    private String plainText;
}
