/*
 * Supplies the base status-update task with RUNNING as the former and OPERATING as the target OB
 * cluster status; the post-change subtask reverses this pair.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

public class McPreChangeObProxyroPasswdTask extends AbstractMcUpdateObClusterStatusTask {

    public String getName() {
        return "Mc prepare change ob proxyro password";
    }

    @Override
    public ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    public ObClusterStatus getTargetStatus() {
        return ObClusterStatus.OPERATING;
    }

}
