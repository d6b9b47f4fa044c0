/*
 * Supplies PrepareClusterStatusTask with the statuses for moving a cluster out: former RUNNING,
 * work MOVINGOUT and target MOVED_OUT, so the target is neither RUNNING nor the work status.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareMoveOutClusterTask extends PrepareClusterStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare move out cluster";
    }

    @Override
    ObClusterStatus getFormerStatus() {
        return ObClusterStatus.RUNNING;
    }

    @Override
    ObClusterStatus getWorkStatus() {
        return ObClusterStatus.MOVINGOUT;
    }

    @Override
    ObClusterStatus getTargetStatus() {
        return ObClusterStatus.MOVED_OUT;
    }
}
