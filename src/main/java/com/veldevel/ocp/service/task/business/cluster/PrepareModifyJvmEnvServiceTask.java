package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

/**
 * Supplies RUNNING, JVM_ENV_MODIFYING and RUNNING as the former, work and target statuses to
 * PrepareClusterStatusTask.
 */
public class PrepareModifyJvmEnvServiceTask extends PrepareClusterStatusTask {

    @Override
    public String getName() {
        return "Prepare modify JVM environment service";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.JVM_ENV_MODIFYING;
    }

    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.RUNNING;
    }

}
