/*
 * Mutable pair of a task state and a count of how many tasks are in that state.
 */
package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.core.task.engine.constants.TaskState;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TaskStateStatistics {
    private TaskState status;
    private Long count;
}
