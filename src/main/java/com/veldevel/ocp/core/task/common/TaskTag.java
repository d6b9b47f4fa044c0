package com.veldevel.ocp.core.task.common;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * An object a submitted task works on, given by the submitter instead of being read from the
 * task's context.
 */
@Getter
@Builder
@ToString
public class TaskTag {
    private final TaskObjectType objectType;
    private final Long objectId;
    private final String objectName;
}
