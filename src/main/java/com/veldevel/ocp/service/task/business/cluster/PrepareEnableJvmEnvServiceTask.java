/*
 * Supplies PrepareClusterStatusTask with the statuses for enabling the JVM environment service:
 * former RUNNING, work JVM_ENV_ENABLING, and RUNNING again as the target.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

public class PrepareEnableJvmEnvServiceTask extends PrepareClusterStatusTask {

    @Override
    public String getName() {
        return "Prepare enable JVM environment service";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.JVM_ENV_ENABLING;
    }

    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.RUNNING;
    }

}
