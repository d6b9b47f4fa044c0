package com.veldevel.ocp.core.task.engine.model;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.SubtaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.Data;

/**
 * A subtask of a task instance as read from the engine. Subtasks run in order of seriesId;
 * upstreams and downstreams are the ids of the subtasks run just before and just after.
 */
@Data
public class SubtaskInstance {
    private Long id;
    private Long seriesId;
    private Long taskId;
    private String name;
    private String description;
    private Integer timeout;
    private TaskState status;
    private String executor;
    private Integer runTime;
    private Context context;
    private OffsetDateTime createTime;
    private OffsetDateTime startTime;
    private OffsetDateTime finishTime;
    /**
     * Class name of the subtask.
     */
    private String nodeType;
    private Integer parallelIdx;
    private SubtaskOperation operation;
    private List<Long> upstreams;
    private List<Long> downstreams;
    private boolean prohibitRollback;
}
