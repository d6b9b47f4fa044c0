/*
 * Inverts its parent: run calls the parent's rollback to stop obshell, and rollback calls the
 * parent's run to start it. Both keep the same server lookup, wait settings and cancel flag.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.common.Context;

/**
 * Stops obshell beside one server; rollback starts it again.
 */
public class StopObShellTask extends StartObShellTask {

    @Override
    public String getName() {
        return "Stop obshell";
    }

    @Override
    public Context run(Context context) {
        return super.rollback(context);
    }

    @Override
    public Context rollback(Context context) {
        return super.run(context);
    }
}
