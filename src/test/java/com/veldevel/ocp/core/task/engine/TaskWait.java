package com.veldevel.ocp.core.task.engine;

import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

/**
 * Waits in tests for a task run by the engine to end.
 */
public final class TaskWait {

    private TaskWait() {}

    /**
     * The task once it is SUCCESSFUL, FAILED or ABORTED; fails after 30 seconds.
     */
    public static TaskInstance waitForEnd(TaskInstanceManager manager, long taskId) {
        for (int i = 0; i < 300; i++) {
            TaskInstance task = manager.getTaskInstance(taskId);
            if (task.getStatus().isTerminateState()) {
                return task;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("task " + taskId + " did not end");
    }
}
