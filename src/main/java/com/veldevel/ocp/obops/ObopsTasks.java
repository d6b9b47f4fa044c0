package com.veldevel.ocp.obops;

import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obops.arbitration.CheckAllArbitrationServiceTask;

import org.springframework.stereotype.Component;

/**
 * The subtasks that the system schedules of cluster operations run.
 */
@Component
public class ObopsTasks {

    public Subtask checkAllArbitrationServiceTask() {
        return new CheckAllArbitrationServiceTask();
    }
}
