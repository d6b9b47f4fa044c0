package com.veldevel.ocp.core.security.acl.model;

import java.util.ArrayList;
import java.util.Collection;

import lombok.Getter;

/**
 * Ids of the resources a user may access; when allResource is set, every resource is accessible
 * and the list itself is empty.
 */
@Getter
public class ResourceArrayList extends ArrayList<Long> {

    private static final long serialVersionUID = 1L;

    private boolean allResource;

    public ResourceArrayList() {
    }

    public ResourceArrayList(Collection<Long> resourceIds) {
        super(resourceIds);
    }

    public static ResourceArrayList allResources() {
        ResourceArrayList list = new ResourceArrayList();
        list.allResource = true;
        return list;
    }

    public boolean containsResource(Long resourceId) {
        return allResource || contains(resourceId);
    }
}
