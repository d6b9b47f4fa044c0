/*
 * Request payload naming a key and a byte count for the data key to produce.
 */
package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class GenerateDataKeyRequest extends KmsBaseRequest {

    @JsonProperty("KeyId")
    private String keyId;

    /**
     * Boxed Integer, so an unset count stays null rather than defaulting to 0.
     */
    @JsonProperty("NumberOfBytes")
    private Integer numberOfBytes;
}
