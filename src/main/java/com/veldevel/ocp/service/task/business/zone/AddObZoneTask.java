/*
 * Adds one zone to a cluster, taking its region from a context entry keyed per zone, and on a
 * rollback-flagged context deletes that zone again; the actual add and delete come from the
 * inherited ObZoneTaskHandler helpers.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class AddObZoneTask extends ObZoneTaskHandler implements Subtask {

    private static final String REGION_SUFFIX = ".region";

    @Override
    public String getName() {
        return "Add zone";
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
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String zoneName = context.get(ContextKey.ZONE_NAME, ContextKey.ZONE_NAMES);
        Validate.notEmpty(zoneName, "zone name is empty");
        // The region is looked up under zoneRegionKey, so whatever fills the context must use the
        // same key form.
        String regionName = context.get(zoneRegionKey(zoneName));
        Validate.notEmpty(regionName, String.format("region name is empty, zone=%s", zoneName));
        log.info("begin to add zone");
        addZone(clusterId, zoneName, regionName);
        log.info("add zone finished");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Deletion happens only when ContextUtils.isRollback reports the context as a rollback;
        // otherwise the context is returned untouched.
        if (ContextUtils.isRollback(context)) {
            long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
            String zoneName = context.get(ContextKey.ZONE_NAME, ContextKey.ZONE_NAMES);
            Validate.notEmpty(zoneName, "zone name is empty");
            String regionName = context.get(zoneRegionKey(zoneName));
            Validate.notEmpty(regionName, String.format("region name is empty, zone=%s", zoneName));
            log.info("begin to rollback");
            deleteZone(clusterId, zoneName);
            log.info("rollback finished");
        }
        return context;
    }

    /**
     * Builds the per-zone region key by appending .region, so zone1 maps to zone1.region.
     */
    public static String zoneRegionKey(String zoneName) {
        return zoneName + REGION_SUFFIX;
    }

}
