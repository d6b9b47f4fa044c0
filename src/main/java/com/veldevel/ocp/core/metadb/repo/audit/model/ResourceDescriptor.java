package com.veldevel.ocp.core.metadb.repo.audit.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Id and name of a resource an audit event is about.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResourceDescriptor {

    private Long resourceId;
    private String resourceName;
    private String parentResource;
}
