/*
 * Supplies the status triple for starting an observer to AbstractPrepareObServerTask. Unlike the
 * other prepare tasks, it starts from PROCESS_STOPPED, then moves through STARTING and ends at
 * RUNNING.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareStartObServerTask extends AbstractPrepareObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare start observer";
    }

    @Override
    ObServerStatus getFormerStatus() {
        return ObServerStatus.PROCESS_STOPPED;
    }

    @Override
    ObServerStatus getWorkStatus() {
        return ObServerStatus.STARTING;
    }

    @Override
    ObServerStatus getTargetStatus() {
        return ObServerStatus.RUNNING;
    }
}
