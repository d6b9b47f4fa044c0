/*
 * Feeds the parent proxyro-password task for one parallel branch. The ob cluster name is fixed
 * from CLUSTER_NAME, and each branch takes its own obproxy cluster key JSON from
 * MC_OBPROXY_CLUSTER_KEYS.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;

/**
 * Sets the proxyro password of one ob cluster, running in parallel over the obproxy cluster keys.
 */
public class McSetOdpProxyroPasswdForEachOdpTask extends McAbstractSetOdpProxyroPasswdTask {

    @Override
    public String getClusterName(Context context) {
        return ContextUtils.getContextValue(context, ContextKey.CLUSTER_NAME);
    }

    @Override
    public McObproxyClusterKey getMcObProxyClusterKey(Context context) {
        // Unlike the per-ob variant, there is no fallback here: this branch's element must be a
        // JSON key.
        String mcObProxyClusterKeyJson = ContextUtils.getContextParallelValue(context, ContextKey.MC_OBPROXY_CLUSTER_KEYS);
        return JsonUtils.fromJson(mcObProxyClusterKeyJson, McObproxyClusterKey.class);
    }
}
