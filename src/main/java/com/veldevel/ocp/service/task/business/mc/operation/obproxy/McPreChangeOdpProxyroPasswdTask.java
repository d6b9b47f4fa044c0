/*
 * Supplies the base lock-operation task with UNLOCK as the former and LOCK as the target OBProxy
 * cluster lock status; the post-change subtask swaps the pair back.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McPreChangeOdpProxyroPasswdTask extends AbstractMcObProxyClusterLockOperationTask {

    public String getName() {
        return "Mc prepare change obproxy cluster proxyro password";
    }

    @Override
    public ObproxyClusterLockStatus getFormerStatus() {
        return ObproxyClusterLockStatus.UNLOCK;
    }

    @Override
    public ObproxyClusterLockStatus getTargetStatus() {
        return ObproxyClusterLockStatus.LOCK;
    }
}
