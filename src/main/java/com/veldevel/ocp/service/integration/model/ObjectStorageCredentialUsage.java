/*
 * Pairs a resource id and name with its ObjectStorageResourceType to record one use of a
 * credential; Lombok supplies accessors and a builder.
 */
package com.veldevel.ocp.service.integration.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObjectStorageCredentialUsage {

    private Long resourceId;

    private String resourceName;

    private ObjectStorageResourceType resourceType;
}
