/*
 * Supplies PrepareClusterStatusTask with the statuses for starting a cluster. It is the only shown
 * triple whose former status is STOPPED rather than RUNNING; work is STARTING and the target is
 * RUNNING.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareStartClusterTask extends PrepareClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare start cluster";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.STOPPED;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.STARTING;
    }

    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.RUNNING;
    }
}
