package com.veldevel.ocp.core.security;

import com.veldevel.ocp.core.metadb.repo.iam.IdentifiersSet;
import com.veldevel.ocp.core.security.acl.model.ResourceArrayList;
import com.veldevel.ocp.core.security.util.ResourceFilterHelper;

import java.util.HashSet;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;

@Component
@AllArgsConstructor
public class AuthorizationFacade {

    private final ResourceFilterHelper resourceFilterHelper;

    /**
     * The ids of resourceType the current user may act on with operation; all resources are an
     * exclude set with no ids.
     */
    public IdentifiersSet getAuthorizedIdentifiers(String resourceType, String operation) {
        ResourceArrayList accessible = resourceFilterHelper.getAccessibleResources(resourceType + ":" + operation);
        if (accessible.isAllResource()) {
            return new IdentifiersSet(false, new HashSet<>());
        }
        return new IdentifiersSet(true, accessible.stream().map(String::valueOf).collect(Collectors.toSet()));
    }
}
