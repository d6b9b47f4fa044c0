/*
 * Switches upgrade mode on for the primary cluster and then for each standby cluster, taking the
 * ids from the task context. Rollback is prohibited and only logs, so upgrade mode stays on for
 * clusters already processed.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.business.cluster.helper.UpgradeTaskHelper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BeginUpgradeTask implements Subtask {

    @Override
    public String getName() {
        return "Enable upgrade mode";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        Long primaryClusterId = ContextUtils.getContextLongValue(c, ContextKey.PRIMARY_CLUSTER_ID);
        List<Long> standbyClusterIds = ContextUtils.getContextLongList(c, ContextKey.STANDBY_CLUSTER_IDS);

        log.info("begin upgrade on primary cluster, id={}", primaryClusterId);
        // The primary is handled first. If this call throws, no standby cluster is touched.
        UpgradeTaskHelper.beginUpgrade(primaryClusterId);

        // Standbys are processed in list order, one at a time. An exception stops the loop and
        // leaves later standbys unchanged.
        for (Long standbyClusterId : standbyClusterIds) {
            log.info("begin upgrade on standby cluster, id={}", standbyClusterId);
            UpgradeTaskHelper.beginUpgrade(standbyClusterId);
        }

        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing when rollback");
        return c;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

}
