/*
 * Supplies PrepareClusterStatusTask with the statuses for restarting a cluster: former RUNNING,
 * work RESTARTING, and RUNNING again as the target.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareRestartClusterTask extends PrepareClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare restart cluster";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.RESTARTING;
    }

    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.RUNNING;
    }
}
