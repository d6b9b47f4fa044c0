/*
 * Subtask that upgrades the virtual schema of one cluster by passing the cluster id from the task
 * context to ClusterUpgradeService; rollback only logs.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpgradeVirtualSchemaTask implements Subtask {

    @Override
    public String getName() {
        return "Upgrade virtual schema";
    }

    @Override
    public int getDefaultTimeout() {
        // 1800 seconds, which is 30 minutes.
        return 1800;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        // The id is read under PRIMARY_CLUSTER_ID, not CLUSTER_ID, so the flow must put that key
        // into the context before this subtask runs.
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.PRIMARY_CLUSTER_ID);

        ClusterUpgradeService clusterUpgradeService = BeanUtils.getBean(ClusterUpgradeService.class);
        clusterUpgradeService.upgradeVirtualSchema(clusterId);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
