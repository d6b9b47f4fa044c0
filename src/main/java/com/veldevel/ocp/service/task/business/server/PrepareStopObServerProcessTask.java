/*
 * Supplies the status triple for stopping the observer process to AbstractPrepareObServerTask. The
 * server goes from RUNNING through PROCESS_STOPPING to PROCESS_STOPPED, which is the status
 * PrepareStartObServerTask expects before a start.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareStopObServerProcessTask extends AbstractPrepareObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare stop observer process";
    }

    @Override
    ObServerStatus getFormerStatus() {
        return ObServerStatus.RUNNING;
    }

    @Override
    ObServerStatus getWorkStatus() {
        return ObServerStatus.PROCESS_STOPPING;
    }

    @Override
    ObServerStatus getTargetStatus() {
        return ObServerStatus.PROCESS_STOPPED;
    }
}
