/*
 * Fills a static map when this bean is created from the ResourceAccessor beans Spring injects.
 * ResourceAccessor.of reads that map through get, so lookups work only after this bean exists.
 */
package com.veldevel.ocp.core.metadb.repo.audit.accessor;

import com.veldevel.ocp.core.constant.audit.ResourceType;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * Registers every ResourceAccessor bean under the resource type its class name gives: the name
 * before "ResourceAccessor", from camel case to upper snake case.
 */
@Component
public class ResourceAccessorRegistry {

    private static final String SUFFIX = "ResourceAccessor";
    /**
     * Static so that the interface's static method can reach it without a bean reference.
     */
    private static final Map<ResourceType, ResourceAccessor> ACCESSORS = new ConcurrentHashMap<>();

    public ResourceAccessorRegistry(List<ResourceAccessor> accessors) {
        for (ResourceAccessor accessor : accessors) {
            // getUserClass unwraps proxy subclasses, so the declared class name is used.
            String name = ClassUtils.getUserClass(accessor).getSimpleName();
            // Classes that do not end with the suffix are skipped without registering.
            if (name.endsWith(SUFFIX)) {
                String typeName = name.substring(0, name.length() - SUFFIX.length())
                        .replaceAll("([a-z0-9])([A-Z])", "$1_$2").toUpperCase();
                // An unknown name throws here and fails the bean's creation; a second accessor for
                // the same type replaces the first.
                ACCESSORS.put(ResourceType.valueOf(typeName), accessor);
            }
        }
    }

    static ResourceAccessor get(ResourceType resourceType) {
        ResourceAccessor accessor = ACCESSORS.get(resourceType);
        // Also thrown before the registry bean has been created.
        if (accessor == null) {
            throw new IllegalArgumentException("No resource accessor for " + resourceType);
        }
        return accessor;
    }
}
