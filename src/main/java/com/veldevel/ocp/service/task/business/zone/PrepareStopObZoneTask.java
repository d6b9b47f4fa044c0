/*
 * Gives AbstractPrepareObZoneTask the zone statuses for a stop: former RUNNING, work STOPPING and
 * target STOPPED.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareStopObZoneTask extends AbstractPrepareObZoneTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare stop OB zone";
    }

    @Override
    ObZoneStatus getFormerStatus() {
        return ObZoneStatus.RUNNING;
    }

    @Override
    ObZoneStatus getWorkStatus() {
        return ObZoneStatus.STOPPING;
    }

    @Override
    ObZoneStatus getTargetStatus() {
        // Matches the former status of PrepareStartObZoneTask, so a later start can pick the zone
        // up.
        return ObZoneStatus.STOPPED;
    }
}
