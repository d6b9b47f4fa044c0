/*
 * Supplies the base status-update task with OPERATING as the former and RUNNING as the target OB
 * cluster status, the reverse of the pre-change subtask's pair.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

public class McPostChangeObProxyroPasswdTask extends AbstractMcUpdateObClusterStatusTask {

    @Override
    public ObClusterStatus getFormerStatus() {
        return ObClusterStatus.OPERATING;
    }

    @Override
    public ObClusterStatus getTargetStatus() {
        return ObClusterStatus.RUNNING;
    }

    public String getName() {
        return "Mc update ob cluster status";
    }
}
