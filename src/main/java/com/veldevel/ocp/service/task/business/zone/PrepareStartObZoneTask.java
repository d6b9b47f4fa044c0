/*
 * Gives AbstractPrepareObZoneTask the zone statuses for a start: former STOPPED, work STARTING and
 * target RUNNING.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareStartObZoneTask extends AbstractPrepareObZoneTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare start OB zone";
    }

    @Override
    ObZoneStatus getFormerStatus() {
        // STOPPED is the target of PrepareStopObZoneTask, so the start and stop status pairs
        // mirror each other.
        return ObZoneStatus.STOPPED;
    }

    @Override
    ObZoneStatus getWorkStatus() {
        return ObZoneStatus.STARTING;
    }

    @Override
    ObZoneStatus getTargetStatus() {
        return ObZoneStatus.RUNNING;
    }
}
