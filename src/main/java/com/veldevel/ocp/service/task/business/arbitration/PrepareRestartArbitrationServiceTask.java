/*
 * Sets only the task name and the fixed target status RESTARTING; all other behaviour is inherited
 * unchanged from the parent status-update task.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.task.common.Context;

public class PrepareRestartArbitrationServiceTask extends UpdateArbitrationServiceStatusTask {

    @Override
    public String getName() {
        return "Prepare restart arbitration service";
    }

    @Override
    public ArbitrationServiceStatus getTargetStatus(Context ctx) {
        return ArbitrationServiceStatus.RESTARTING;
    }
}
