/*
 * Supplies the base lock-operation task with LOCK as the former and UNLOCK as the target OBProxy
 * cluster lock status. This is the reverse of the pre-change subtask's pair.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;

public class McPostChangeOdpProxyroPasswdTask extends AbstractMcObProxyClusterLockOperationTask {

    public String getName() {
        return "Mc update obproxy cluster lock status";
    }

    @Override
    public ObproxyClusterLockStatus getFormerStatus() {
        return ObproxyClusterLockStatus.LOCK;
    }

    @Override
    public ObproxyClusterLockStatus getTargetStatus() {
        return ObproxyClusterLockStatus.UNLOCK;
    }

}
