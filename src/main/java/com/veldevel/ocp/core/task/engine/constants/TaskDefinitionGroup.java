package com.veldevel.ocp.core.task.engine.constants;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Who a task definition belongs to; user schedule tasks are USER_DEFINED.
 */
@Getter
@AllArgsConstructor
public enum TaskDefinitionGroup {
    USER_DEFINED(1L);

    private final Long groupId;
}
