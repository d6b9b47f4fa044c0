/*
 * A placeholder subtask with no effect: run and rollback return the given context unchanged,
 * cancel does nothing, and its default timeout is 30.
 */
package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;

public class StartNode implements Subtask {
    @Override
    public String getName() {
        return "Start node";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public void cancel() {
        /* do nothing*/
    }

    @Override
    public Context run(Context c) {
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
