/*
 * Reads the cluster id, the zone name and the target status from the context. When the status is
 * not blank, it converts it with ObZoneStatus.fromValue and stores it through
 * ClusterDaoManager.updateZone. Rollback only logs, so a changed zone status is not restored.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

/**
 * Sets the stored status of one zone (ZONE_NAME, or this copy's element of ZONE_NAMES) to
 * TARGET_ZONE_STATUS. A blank target leaves the status as it is.
 */
@Slf4j
public class UpdateObZoneStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update zone status";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        // The cluster id comes from the single CLUSTER_ID key; unlike the zone name, it has no
        // split-list fallback.
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String zoneName = context.get(ContextKey.ZONE_NAME.getValue(), ContextKey.ZONE_NAMES.getValue());
        // Validate.notNull throws a NullPointerException with this message when neither key gives
        // a name, before anything is logged or updated.
        Validate.notNull(zoneName, "zoneName is null");
        String status = ContextUtils.getContextValue(context, ContextKey.TARGET_ZONE_STATUS);
        log.info("begin to update zone status, zone={}, targetZoneStatus={}", zoneName, status);
        // The check comes after the log line, so a skipped update is still logged with its blank
        // target.
        if (StringUtils.isNotBlank(status)) {
            BeanUtils.getBean(ClusterDaoManager.class).updateZone(clusterId, zoneName, ObZoneStatus.fromValue(status));
        }
        return context;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
