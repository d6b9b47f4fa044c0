/*
 * Carries a key ID and a plaintext value, read by Jackson from the PascalCase keys 'KeyId' and
 * 'Plaintext'; status fields come from KmsBaseInfo.
 */
package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DecryptDataKeyInfo extends KmsBaseInfo {

    @JsonProperty("KeyId")
    private String keyId;

    @JsonProperty("Plaintext")
    private String plainText;
}
