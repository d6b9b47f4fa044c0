/*
 * Supplies PrepareClusterStatusTask with the statuses for stopping a cluster: former RUNNING, work
 * STOPPING and target STOPPED, the reverse of the start task's STOPPED to RUNNING.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareStopClusterTask extends PrepareClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare stop cluster";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.STOPPING;
    }

    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.STOPPED;
    }
}
