/*
 * Declares the statuses for preparing a cluster delete: former RUNNING, work DELETING and target
 * DELETING, each returned through a hook overridden from PrepareClusterStatusTask.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareDeleteClusterTask extends PrepareClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare delete cluster";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.DELETING;
    }

    /**
     * The target equals the work status here, unlike the restart and start tasks, whose target is
     * RUNNING.
     */
    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.DELETING;
    }
}
