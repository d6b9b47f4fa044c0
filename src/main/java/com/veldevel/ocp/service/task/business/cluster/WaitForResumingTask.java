package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

/**
 * This Task is for waiting for the task for resuming, the implement shall return the context and just keeps paused.
 */
@Slf4j
public class WaitForResumingTask implements Subtask {

    @Override
    public String getName() {
        return "Wait for resuming";
    }

    @Override
    public int getDefaultTimeout() {
        return 0;
    }

    @Override
    public boolean paused() {
        // Always reports paused, so the task holds at this step until resumed. run and rollback
        // change nothing.
        return true;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }

}
