/*
 * Supplies the status triple for reinstalling an observer to AbstractPrepareObServerTask. The
 * server goes from RUNNING through REINSTALLING and back to RUNNING, so it ends in the same status
 * it started from.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

public class PrepareReinstallObServerTask extends AbstractPrepareObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare reinstall observer";
    }

    @Override
    ObServerStatus getFormerStatus() {
        return ObServerStatus.RUNNING;
    }

    @Override
    ObServerStatus getWorkStatus() {
        return ObServerStatus.REINSTALLING;
    }

    @Override
    ObServerStatus getTargetStatus() {
        return ObServerStatus.RUNNING;
    }
}
