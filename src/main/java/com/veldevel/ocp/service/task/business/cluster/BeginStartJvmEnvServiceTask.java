/*
 * Marks the start of the JVM environment service start stage in a task flow. Run and rollback both
 * return the context unchanged, and rollback is prohibited.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

public class BeginStartJvmEnvServiceTask implements Subtask {

    @Override
    public String getName() {
        return "Begin start JVM environment service";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
