package com.veldevel.ocp.core.property;

import com.veldevel.ocp.core.metadb.repo.property.PropertyEntity;
import com.veldevel.ocp.core.metadb.repo.property.PropertyRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Settings of the server. A value stored in the metadb property table wins over the Spring
 * Environment (application.yml, system properties, environment variables). The table is read on
 * every lookup, so an update is seen at once by every server sharing the metadb.
 */
@Slf4j
@Service
public class PropertyService {

    @Autowired
    private Environment environment;

    @Autowired
    private PropertyRepository propertyRepository;

    /**
     * Returns null when neither the table nor the Environment has the key.
     */
    public String getProperty(String key) {
        return propertyRepository.findByKey(key)
                .map(PropertyEntity::getValue)
                .orElseGet(() -> environment.getProperty(key));
    }

    /**
     * Like getProperty, but a missing setting is a COMMON_NOT_FOUND error.
     */
    public String nullSafeGetProperty(String key) {
        String value = getProperty(key);
        ExceptionUtils.notFound(value != null, "property", key);
        return value;
    }

    /**
     * Stores the value in the property table without permission checks; it takes effect for the
     * next lookup.
     */
    @Transactional
    public void innerUpdateAndRefreshRunningProperty(String key, String value) {
        PropertyEntity entity = propertyRepository.findByKey(key)
                .orElseGet(() -> PropertyEntity.builder().key(key).build());
        entity.setValue(value);
        propertyRepository.save(entity);
        log.info("Property updated, key={}", key);
    }
}
