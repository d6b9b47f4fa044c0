/*
 * Sets only the task name and the fixed target status UPGRADING; all other behaviour is inherited
 * unchanged from the parent status-update task.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.task.common.Context;

public class PrepareUpgradeArbitrationServiceTask extends UpdateArbitrationServiceStatusTask {

    @Override
    public String getName() {
        return "Prepare upgrade arbitration service";
    }

    @Override
    public ArbitrationServiceStatus getTargetStatus(Context ctx) {
        return ArbitrationServiceStatus.UPGRADING;
    }

}
