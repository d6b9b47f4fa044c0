/*
 * A subtask that does no work: run and rollback return the context unchanged and cancel does
 * nothing. Its one effect is that prohibitRollback reports true, with a default timeout of 30 × 60
 * = 1800.
 */
package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

public class ProhibitRollbackNode implements Subtask {
    @Override
    public String getName() {
        return "Prohibit Rollback Node";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context c) {
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
        /* do nothing */
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
