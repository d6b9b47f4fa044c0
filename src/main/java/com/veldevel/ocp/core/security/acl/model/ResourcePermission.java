package com.veldevel.ocp.core.security.acl.model;

import com.veldevel.ocp.core.constant.iam.ResourceType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An action ("TYPE:OPERATION") granted on the listed resources of one type.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourcePermission {

    private String action;
    private ResourceType resourceType;
    private ResourceArrayList resourceIds;
}
