/*
 * Request payload carrying only a key ID, sent as 'KeyId' next to the inherited 'RequestId' field.
 */
package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DescribeKeyRequest extends KmsBaseRequest {

    @JsonProperty("KeyId")
    private String keyId;
}
