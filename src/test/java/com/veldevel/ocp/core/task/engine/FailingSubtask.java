/*
 * Subtask whose run always throws UnexpectedException with COMMON_ILLEGAL_ARGUMENT, while its
 * rollback returns the context unchanged and cancel does nothing. Task engine tests put it into
 * templates to force a failure.
 */
package com.veldevel.ocp.core.task.engine;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

/**
 * A subtask that always fails, for tests of failure, rollback and its analysis.
 */
public class FailingSubtask implements Subtask {

    @Override
    public String getName() {
        return "Fail";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context context) {
        throw new UnexpectedException(ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "days");
    }

    @Override
    public Context rollback(Context context) {
        // Rolling back this step changes nothing and only passes the context on.
        return context;
    }

    @Override
    public void cancel() {}
}
