/*
 * A subtask marking the start of an arbitration upgrade: run, rollback and cancel do nothing, the
 * default timeout is 60, and prohibitRollback returns true.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

public class BeginUpgradeArbitrationTask implements Subtask {

    @Override
    public String getName() {
        return "Begin upgrade arbitration";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        // do nothing
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context rollback(Context ctx) {
        // do nothing
        return ctx;
    }


    @Override
    public void cancel() {
        // do nothing
    }

}
