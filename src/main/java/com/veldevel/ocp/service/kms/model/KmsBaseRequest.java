/*
 * Base for request payloads, supplying the 'RequestId' JSON field that the request subclasses
 * inherit.
 */
package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class KmsBaseRequest {

    @JsonProperty("RequestId")
    private String requestId;

}
