/*
 * Supplies the base password-setting task with a cluster name read only from CLUSTER_NAME and an
 * obproxy cluster id looked up under OBPROXY_CLUSTER_ID or OBPROXY_CLUSTER_IDS, the reverse split
 * of the per-OB variant.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetOdpProxyroPasswdForEachOdpTask extends AbstractSetOdpProxyroPasswdTask {

    @Override
    public String getClusterName(Context context) {
        return ContextUtils.getContextValue(context, ContextKey.CLUSTER_NAME);
    }

    @Override
    public Long getObProxyClusterId(Context context) {
        return ContextUtils.getLongValue(context, ContextKey.OBPROXY_CLUSTER_ID,
            ContextKey.OBPROXY_CLUSTER_IDS);
    }
}
