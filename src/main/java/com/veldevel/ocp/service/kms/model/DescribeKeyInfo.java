/*
 * Response holding one nested KeyMetaInfo under the JSON key 'KeyMetadata', plus the status fields
 * inherited from KmsBaseInfo.
 */
package com.veldevel.ocp.service.kms.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class DescribeKeyInfo extends KmsBaseInfo {

    @JsonProperty("KeyMetadata")
    private KeyMetaInfo keyMetadata;
}
