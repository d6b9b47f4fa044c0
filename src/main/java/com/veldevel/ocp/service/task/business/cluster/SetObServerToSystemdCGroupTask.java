/*
 * Moves a host's observer process into a systemd cgroup: run reads the host id from the task
 * context and hands it to the cluster host operation service. Rollback and cancel do nothing, so a
 * move that has finished stays in place.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.service.task.util.Beans;

public class SetObServerToSystemdCGroupTask implements Subtask {

    @Override
    public String getName() {
        return "Set observer to systemd cgroup";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context c) {
        ClusterHostOperationService clusterHostOperationService = Beans.clusterHostOperationService();
        long hostId = ContextUtils.getHostId(c);
        clusterHostOperationService.setObServerProcessToSystemdCgroup(hostId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        // Returns the context unchanged; the cgroup move is not undone.
        return c;
    }

    @Override
    public void cancel() {

    }
}
