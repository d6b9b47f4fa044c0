/*
 * Looks up the collection scenario configured for a trigger event and saves collections, logging
 * each new one. The two Spring-injected repositories are used independently, and neither method
 * depends on the other.
 */
package com.veldevel.ocp.collector.base;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Collection scenarios triggered by events, and the collections requested of them.
 */
@Slf4j
@Service
public class CollectorService {

    @Autowired
    private CollectorSourceConfigRepository sourceConfigRepository;

    @Autowired
    private CollectionRepository collectionRepository;

    public CollectorSourceConfig getSourceByTriggerEventName(String triggerEventName) {
        // An event name with no config row throws NotFoundException carrying that name, so callers
        // never get null or an empty Optional.
        return sourceConfigRepository.findByTriggerEventName(triggerEventName)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, triggerEventName));
    }

    public Collection createCollection(Collection collection) {
        // The log uses the returned entity rather than the argument, because Spring Data's save
        // may return a different instance that holds the generated id.
        Collection saved = collectionRepository.save(collection);
        log.info("Collection {} of scenario {} created for {} {}", saved.getId(), saved.getScenarioName(),
                saved.getTargetType(), saved.getTargetId());
        return saved;
    }
}
