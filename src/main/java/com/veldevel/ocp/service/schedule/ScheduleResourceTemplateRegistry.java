/*
 * Maps each schedule resource type to a set of template names, and each template name to a
 * validator, in two in-memory maps on this Spring component. A lookup for one type merges the
 * names registered in code with a comma-separated list read from a property named after the type,
 * so either source alone is enough. Register calls fill the maps and clear empties both together.
 * The no-argument getTemplateNames reads only registered names and never consults the property.
 */
package com.veldevel.ocp.service.schedule;

import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.service.schedule.model.ScheduleResourceType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class ScheduleResourceTemplateRegistry {
    /**
     * Holds names added through the register methods only; names from properties are read on each
     * lookup and never stored here.
     */
    private final Map<ScheduleResourceType, Set<String>> resourceTypeToTemplates = new HashMap<>();
    private final Map<String, ScheduleTemplateValidator> templateNameToValidator = new HashMap<>();
    
    @Resource
    private PropertyService propertyService;
    
    private static final String PROPERTY_KEY_PREFIX = "ocp.schedule.template.";
    
    /**
     * Creates the set for a type on first use; registering the same name twice for a type keeps
     * one copy.
     */
    public void register(ScheduleResourceType resourceType, String templateName) {
        resourceTypeToTemplates.computeIfAbsent(resourceType, k -> new HashSet<>()).add(templateName);
        log.debug("Registered template {} for resource type {}", templateName, resourceType);
    }
    
    /**
     * A null or empty set is ignored and does not create an entry for the type.
     */
    public void register(ScheduleResourceType resourceType, Set<String> templateNames) {
        if (templateNames != null && !templateNames.isEmpty()) {
            resourceTypeToTemplates.computeIfAbsent(resourceType, k -> new HashSet<>()).addAll(templateNames);
            log.debug("Registered {} templates for resource type {}", templateNames.size(), resourceType);
        }
    }
    
    /**
     * A type with no registered names still returns whatever its property lists, and an empty list
     * when neither source has any.
     */
    public List<String> getTemplateNames(ScheduleResourceType resourceType) {
        Set<String> registryTemplates = resourceTypeToTemplates.get(resourceType);
        if (registryTemplates == null) {
            registryTemplates = Collections.emptySet();
        }
        
        List<String> propertyTemplates = getTemplateNamesFromProperty(resourceType);
        
        // Copying into a set merges duplicates across the two sources: registry {a,b} plus
        // property [b,c] gives three names.
        Set<String> aggregatedTemplates = new HashSet<>(registryTemplates);
        aggregatedTemplates.addAll(propertyTemplates);
        
        if (!aggregatedTemplates.isEmpty()) {
            log.debug("Got {} templates for resource type {} ({} from registry, {} from property)", 
                    aggregatedTemplates.size(), resourceType, registryTemplates.size(), propertyTemplates.size());
        }
        
        // The order of the returned list follows the HashSet and is not guaranteed.
        return new ArrayList<>(aggregatedTemplates);
    }
    
    /**
     * Reads the property on every call rather than caching it, so property changes show up on the
     * next lookup.
     */
    private List<String> getTemplateNamesFromProperty(ScheduleResourceType resourceType) {
        try {
            // For DATABASE the key is ocp.schedule.template.database.
            String propertyKey = PROPERTY_KEY_PREFIX + resourceType.name().toLowerCase();
            String propertyValue = propertyService.getProperty(propertyKey);
            
            if (StringUtils.isEmpty(propertyValue)) {
                log.debug("Property {} not found or empty", propertyKey);
                return Collections.emptyList();
            }
            
            // Splits on commas, trims each part and drops empty parts, so " a, ,b " yields [a, b].
            List<String> templateNames = Arrays.stream(propertyValue.split(","))
                    .map(String::trim)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toList());
            
            log.debug("Parsed {} template names from property {}: {}", 
                    templateNames.size(), propertyKey, templateNames);
            
            return templateNames;
        } catch (Exception e) {
            log.warn("Failed to get template names from PropertyService for resource type: {}", resourceType, e);
            return Collections.emptyList();
        }
    }
    
    /**
     * The same name can be registered under several types, so distinct keeps one copy in the
     * combined list.
     */
    public List<String> getTemplateNames() {
        return resourceTypeToTemplates.values().stream()
                .filter(Objects::nonNull)
                .flatMap(Set::stream)
                .distinct()
                .collect(Collectors.toList());
    }
    
    public void clear() {
        resourceTypeToTemplates.clear();
        templateNameToValidator.clear();
        log.debug("Cleared all template registrations");
    }
    
    /**
     * Null arguments are logged and ignored rather than thrown; a second validator for the same
     * name replaces the first.
     */
    public void registerValidator(String templateName, ScheduleTemplateValidator validator) {
        if (templateName == null || validator == null) {
            log.warn("Cannot register validator with null templateName or validator");
            return;
        }
        templateNameToValidator.put(templateName, validator);
        log.debug("Registered validator for template: {}", templateName);
    }
    
    /**
     * Returns null both for a null name and for a name with no registered validator.
     */
    public ScheduleTemplateValidator getValidator(String templateName) {
        if (templateName == null) {
            return null;
        }
        return templateNameToValidator.get(templateName);
    }
    
    public boolean hasValidator(String templateName) {
        return templateName != null && templateNameToValidator.containsKey(templateName);
    }
}
