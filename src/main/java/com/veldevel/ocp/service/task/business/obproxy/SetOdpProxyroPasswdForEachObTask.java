/*
 * Supplies the base password-setting task with a cluster name looked up under CLUSTER_NAME or
 * CLUSTER_NAMES and an obproxy cluster id read only from OBPROXY_CLUSTER_ID.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;

public class SetOdpProxyroPasswdForEachObTask extends AbstractSetOdpProxyroPasswdTask {

    @Override
    public String getClusterName(Context context) {
        return ContextUtils.get(context, ContextKey.CLUSTER_NAME, ContextKey.CLUSTER_NAMES);
    }

    @Override
    public Long getObProxyClusterId(Context context) {
        return ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_CLUSTER_ID);
    }
}
