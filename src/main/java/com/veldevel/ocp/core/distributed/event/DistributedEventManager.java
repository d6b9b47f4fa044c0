package com.veldevel.ocp.core.distributed.event;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * As the only instance, "every instance" is this one: the event goes to the local listeners.
 */
@Slf4j
@Component
public class DistributedEventManager implements DistributedEventPublisher {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    public void publishEvent(Object event) {
        log.info("Publish distributed event, event={}", event);
        applicationEventPublisher.publishEvent(event);
    }
}
