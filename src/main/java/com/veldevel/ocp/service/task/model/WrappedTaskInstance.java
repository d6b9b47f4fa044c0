package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Extends {@link TaskInstance} with the objects it works on.
 */
@Getter
@Setter
public class WrappedTaskInstance extends TaskInstance {
    private List<InstanceFullTag> tags;
}
