package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;

/**
 * Status guard of a cluster upgrade: the cluster is OPERATING while it runs and RUNNING again
 * afterwards, or after a rollback.
 */
public class PrepareUpgradeClusterTask extends PrepareClusterStatusTask {

    @Override
    public String getName() {
        return "Prepare upgrade cluster";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.OPERATING;
    }

    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.RUNNING;
    }
}
