package com.veldevel.ocp.core.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when the built-in configuration files change, so that they are loaded again.
 */
public class BuiltInConfChangedEvent extends ApplicationEvent {

    public BuiltInConfChangedEvent(Object source) {
        super(source);
    }
}
