package com.veldevel.ocp.service.cmdb.event;

import com.veldevel.ocp.service.cmdb.model.UpdateServerStateProperty;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

import lombok.AllArgsConstructor;

/**
 * Publishes host changes that the CMDB sync is to carry over, as application events.
 */
@Component
@AllArgsConstructor
public class CmdbSyncEventPublisher {

    private final ApplicationEventPublisher applicationEventPublisher;

    public void updateServerState(UpdateServerStateProperty property) {
        applicationEventPublisher.publishEvent(property);
    }
}
