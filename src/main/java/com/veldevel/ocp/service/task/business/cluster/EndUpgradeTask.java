/*
 * Takes each cluster of an upgrade out of upgrade mode through UpgradeTaskHelper.endUpgrade. The
 * ids come from STANDBY_CLUSTER_IDS and PRIMARY_CLUSTER_ID in the context. Rollback only logs, and
 * prohibitRollback returns true.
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
public class EndUpgradeTask implements Subtask {

    @Override
    public String getName() {
        return "Disable upgrade mode";
    }

    @Override
    public int getDefaultTimeout() {
        // 1800 seconds.
        return 60 * 30;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context c) {
        Long primaryClusterId = ContextUtils.getContextLongValue(c, ContextKey.PRIMARY_CLUSTER_ID);
        List<Long> standbyClusterIds = ContextUtils.getContextLongList(c, ContextKey.STANDBY_CLUSTER_IDS);

        // All standby clusters are handled before the primary; with an empty standby list, only
        // the primary is processed.
        for (Long standbyClusterId : standbyClusterIds) {
            log.info("end upgrade on standby cluster, id={}", standbyClusterId);
            UpgradeTaskHelper.endUpgrade(standbyClusterId);
        }
        log.info("end upgrade on primary cluster, id={}", primaryClusterId);
        UpgradeTaskHelper.endUpgrade(primaryClusterId);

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
