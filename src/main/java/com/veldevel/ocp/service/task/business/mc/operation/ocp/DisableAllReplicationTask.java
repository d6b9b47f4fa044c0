/*
 * Turns off all multi-cluster replication schedule tasks on this node, and does nothing when
 * multi-cluster mode is off.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ocp;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.mc.scheduler.MultiClusterScheduleTaskManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DisableAllReplicationTask implements Subtask {

    @Override
    public String getName() {
        return "Disable all replication task";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        // Outside multi-cluster mode the schedule task manager is never fetched, so the step
        // succeeds as a no-op.
        if (!ocpClusterProperty.isMultiClusterModeEnabled()) {
            log.warn("Not run in MC mode, skip this task");
            return ctx;
        }
        MultiClusterScheduleTaskManager scheduleTaskManager = BeanUtils.getBean(MultiClusterScheduleTaskManager.class);
        scheduleTaskManager.disableAllReplicationTask();
        return ctx;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {

    }
}
