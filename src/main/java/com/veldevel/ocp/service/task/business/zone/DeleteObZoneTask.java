/*
 * Deletes one zone from a cluster through ObZoneTaskHandler, and on a rollback-flagged context
 * adds it back under the region given in the context, or DEFAULT.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DeleteObZoneTask extends ObZoneTaskHandler implements Subtask {

    @Override
    public String getName() {
        return "Delete zone";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String zoneName = ContextUtils.getContextValue(context, ContextKey.ZONE_NAME);
        log.info("begin to add zone, clusterId={}, zoneName={}", clusterId, zoneName);
        // Deletion goes through the inherited deleteZone, the same helper AddObZoneTask uses for
        // its rollback.
        deleteZone(clusterId, zoneName);
        log.info("add zone finished");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // The re-add runs only when ContextUtils.isRollback reports the context as a rollback;
        // otherwise nothing changes.
        if (ContextUtils.isRollback(context)) {
            long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
            String zoneName = ContextUtils.getContextValue(context, ContextKey.ZONE_NAME);
            String regionName = ContextUtils.getContextValue(context, ContextKey.REGION_NAME);
            // Only a null REGION_NAME falls back to DEFAULT; an empty string is passed to addZone
            // as is.
            if (regionName == null) {
                regionName = "DEFAULT";
                log.info("input regionName is null, use default name = {}", regionName);
            }
            log.info("begin to rollback");
            addZone(clusterId, zoneName, regionName);
            log.info("rollback finished");
        }
        return context;
    }

}
