package com.veldevel.ocp.core.constant.audit;

import lombok.Getter;

/**
 * Module an audit event belongs to. The code is the message key of the module's title.
 */
@Getter
public enum EventType {
    SOP_TASK("audit.event.type.SOP_TASK"),
    ;

    private final String code;

    EventType(String code) {
        this.code = code;
    }
}
