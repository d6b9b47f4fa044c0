/*
 * Runs a root inspection through ClusterUpgradeService, first on the primary cluster and then on
 * each standby cluster listed in the context. All calls use the same wait count and wait period.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterUpgradeService;

import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RootInspectTask implements Subtask {

    /**
     * Both settings are static and mutable, so any change applies to every instance. Lombok
     * generates static getters for them.
     */
    @Getter
    public static int waitTimes = 5;
    @Getter
    public static int waitPeriod = 60;

    @Override
    public String getName() {
        return "Run root inspect";
    }

    @Override
    public int getDefaultTimeout() {
        // Thirty minutes, in seconds. This covers the primary and every standby together.
        return 30 * 60;
    }

    @Override
    public void cancel() {
        // Do nothing
    }

    @Override
    public Context run(Context c) {
        Long primaryClusterId = ContextUtils.getContextLongValue(c, ContextKey.PRIMARY_CLUSTER_ID);
        List<Long> standbyClusterIds = ContextUtils.getContextLongList(c, ContextKey.STANDBY_CLUSTER_IDS);
        ClusterUpgradeService upgradeService =
                BeanUtils.getBean(ClusterUpgradeService.class);
        log.info("run root inspect on primary cluster, id={}", primaryClusterId);
        // The inspections run one after another, primary first and then the standbys in list
        // order. An exception stops the remaining ones, and rollback undoes none of them.
        upgradeService.rootInspect(primaryClusterId, waitTimes, waitPeriod);
        for (Long standbyClusterId : standbyClusterIds) {
            log.info("run root inspect on standby cluster, id={}", standbyClusterId);
            upgradeService.rootInspect(standbyClusterId, waitTimes, waitPeriod);
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("do nothing when rollback");
        return c;
    }
}
