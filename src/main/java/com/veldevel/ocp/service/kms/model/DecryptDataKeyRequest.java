/*
 * Request payload naming a key and a ciphertext blob, which Jackson maps to 'KeyId' and
 * 'CiphertextBlob' alongside the inherited 'RequestId'.
 */
package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DecryptDataKeyRequest extends KmsBaseRequest {

    @JsonProperty("KeyId")
    private String keyId;

    @JsonProperty("CiphertextBlob")
    private String ciphertextBlob;
}
