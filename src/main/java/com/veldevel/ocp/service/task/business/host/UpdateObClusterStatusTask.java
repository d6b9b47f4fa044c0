/*
 * Supplies the cluster id that the inherited cluster-status update logic acts on, taking it from
 * the task context.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.service.task.business.cluster.AbstractUpdateObClusterStatusTask;

import org.apache.commons.lang3.Validate;

public class UpdateObClusterStatusTask extends AbstractUpdateObClusterStatusTask {

    @Override
    protected Long getClusterId(Context context) {
        String clusterId = context.get(ContextKey.CLUSTER_ID.getValue(), ContextKey.CLUSTER_IDS.getValue());
        // A missing id stops here with the NullPointerException from Validate.notNull; a
        // non-numeric value fails in Long.parseLong.
        Validate.notNull(clusterId);
        return Long.parseLong(clusterId);
    }
}
