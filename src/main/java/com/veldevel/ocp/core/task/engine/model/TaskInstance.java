package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;

import java.util.List;

import lombok.Data;

/**
 * A task instance as read from the engine, with its subtasks in run order.
 */
@Data
public class TaskInstance {
    private Long id;
    private String name;
    private TaskType type;
    private String creator;
    private TaskState status;
    private Context context;
    private List<SubtaskInstance> subtasks;

    /**
     * The tenant the task works on: TENANT_ID of its context, or null.
     */
    public Long getTenantId() {
        return context == null ? null : context.getLong(ContextKey.TENANT_ID);
    }
}
