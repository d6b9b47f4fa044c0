/*
 * Gives AbstractPrepareObZoneTask the zone statuses for a restart: former RUNNING, work RESTARTING
 * and target RUNNING.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareRestartObZoneTask extends AbstractPrepareObZoneTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare restart OB zone";
    }

    @Override
    ObZoneStatus getFormerStatus() {
        return ObZoneStatus.RUNNING;
    }

    @Override
    ObZoneStatus getWorkStatus() {
        return ObZoneStatus.RESTARTING;
    }

    @Override
    ObZoneStatus getTargetStatus() {
        // The target equals the former status, so a finished restart leaves the zone in the same
        // status it started in.
        return ObZoneStatus.RUNNING;
    }
}
