/*
 * Gives AbstractPrepareObZoneTask the zone statuses for deletion: former RUNNING, work DELETING
 * and target DELETED, under the task name "Prepare delete OB zone".
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.runtime.Subtask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareDeleteObZoneTask extends AbstractPrepareObZoneTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare delete OB zone";
    }

    @Override
    ObZoneStatus getFormerStatus() {
        return ObZoneStatus.RUNNING;
    }

    @Override
    ObZoneStatus getWorkStatus() {
        return ObZoneStatus.DELETING;
    }

    @Override
    ObZoneStatus getTargetStatus() {
        // The only subclass here whose target status is neither RUNNING nor STOPPED.
        return ObZoneStatus.DELETED;
    }
}
