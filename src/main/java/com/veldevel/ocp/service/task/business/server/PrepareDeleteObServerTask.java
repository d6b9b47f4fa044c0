/*
 * Supplies the status triple for deleting an observer to AbstractPrepareObServerTask. The server
 * is expected to be RUNNING, is DELETING while the work runs, and ends as DELETED rather than
 * returning to RUNNING.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareDeleteObServerTask extends AbstractPrepareObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare delete observer";
    }

    @Override
    ObServerStatus getFormerStatus() {
        return ObServerStatus.RUNNING;
    }

    @Override
    ObServerStatus getWorkStatus() {
        return ObServerStatus.DELETING;
    }

    @Override
    ObServerStatus getTargetStatus() {
        return ObServerStatus.DELETED;
    }
}
