/*
 * Key metadata record with ID, creation time and state, all kept as plain strings; it extends no
 * base class.
 */
package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class KeyMetaInfo {

    @JsonProperty("KeyId")
    private String keyId;

    @JsonProperty("CreateTime")
    private String createTime;

    @JsonProperty("KeyState")
    private String keyState;

}
