package com.veldevel.ocp.core.distributed.event;

/**
 * Publishes an application event on every instance.
 */
public interface DistributedEventPublisher {

    void publishEvent(Object event);
}
