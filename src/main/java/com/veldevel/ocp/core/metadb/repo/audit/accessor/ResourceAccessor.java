package com.veldevel.ocp.core.metadb.repo.audit.accessor;

import com.veldevel.ocp.core.constant.audit.ResourceType;
import com.veldevel.ocp.core.metadb.repo.audit.model.ResourceDescriptor;

/**
 * Describes resources of one audit resource type by id. Each accessor bean is registered by
 * ResourceAccessorRegistry under the type its class is named for ("SopTaskResourceAccessor"
 * serves SOP_TASK).
 */
public interface ResourceAccessor {

    ResourceDescriptor resourceDescriptor(long resourceId);

    static ResourceAccessor of(ResourceType resourceType) {
        return ResourceAccessorRegistry.get(resourceType);
    }
}
