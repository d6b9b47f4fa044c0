/*
 * Supplies the status triple for restarting an observer to AbstractPrepareObServerTask. The server
 * goes from RUNNING to RESTARTING while the work runs, then returns to RUNNING once it is done.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareRestartObServerTask extends AbstractPrepareObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare restart observer";
    }

    @Override
    ObServerStatus getFormerStatus() {
        return ObServerStatus.RUNNING;
    }

    @Override
    ObServerStatus getWorkStatus() {
        return ObServerStatus.RESTARTING;
    }

    @Override
    ObServerStatus getTargetStatus() {
        return ObServerStatus.RUNNING;
    }
}
