/*
 * Defines a subtask named "Clean upgrade files" whose run and rollback both return the context
 * unchanged; rollback only logs.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CleanUpgradeFilesTask implements Subtask {
    @Override
    public String getName() {
        return "Clean upgrade files";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {
        // do nothing
    }

    @Override
    public Context run(Context c) {
        // Performs no work and returns the same context.
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // do not delete upgrade files when rollback
        log.info("do nothing when rollback");
        return c;
    }
}
