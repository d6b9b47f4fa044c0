package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.model.TaskDefinition;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * A task instance as listed: its row without the context, with the objects it works on (the tags
 * of the task and of its subtasks).
 */
@Data
public class BasicTaskInstance {
    private Long id;
    private String name;
    private TaskType type;
    private BasicCreatorInfo creator;
    private TaskState status;
    private OffsetDateTime startTime;
    private OffsetDateTime finishTime;
    private List<BasicSubtaskInstance> subtasks;
    private List<InstanceFullTag> tags = new ArrayList<>();
    /**
     * For a task a schedule started: when it was due, and the schedule.
     */
    private OffsetDateTime expectedScheduleTime;
    private TaskDefinition taskDefinition;
}
