/*
 * Inverts the start task. Run and retry stop the process through the parent's rollback, and
 * rollback starts it through the parent's run, while wait settings, retry count and cancel are
 * inherited.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.task.common.Context;

public class StopArbitrationServiceTask extends StartArbitrationServiceTask {

    @Override
    public String getName() {
        return "Stop arbitration service";
    }

    @Override
    public Context run(Context ctx) {
        return super.rollback(ctx);
    }

    @Override
    public Context retry(Context c) {
        return super.rollback(c);
    }

    @Override
    public Context rollback(Context ctx) {
        return super.run(ctx);
    }

}
