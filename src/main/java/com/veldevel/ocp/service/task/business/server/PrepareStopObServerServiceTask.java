/*
 * Supplies the status triple for stopping the observer service to AbstractPrepareObServerTask. The
 * server goes from RUNNING through SERVICE_STOPPING to SERVICE_STOPPED, which is a separate end
 * state from the PROCESS_STOPPED used when the process is stopped.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareStopObServerServiceTask extends AbstractPrepareObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare stop observer service";
    }

    @Override
    ObServerStatus getFormerStatus() {
        return ObServerStatus.RUNNING;
    }

    @Override
    ObServerStatus getWorkStatus() {
        return ObServerStatus.SERVICE_STOPPING;
    }

    @Override
    ObServerStatus getTargetStatus() {
        return ObServerStatus.SERVICE_STOPPED;
    }
}
