/*
 * Supplies the two inputs that the parent proxyro-password task needs for one parallel branch. The
 * ob cluster name is this branch's element of CLUSTER_NAMES, and the obproxy cluster key is shared
 * by all branches. If the context holds no multi-cluster key, the key is built from the current
 * OCP cluster and a plain obproxy cluster id.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.mc.operation.model.McObproxyClusterKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Sets the proxyro password of one obproxy cluster, running in parallel over the ob cluster names.
 */
@Slf4j
public class McSetOdpProxyroPasswdForEachObTask extends McAbstractSetOdpProxyroPasswdTask {

    @Override
    public String getClusterName(Context context) {
        // Each parallel branch receives its own element of CLUSTER_NAMES, so every ob cluster is
        // handled by a separate instance.
        return ContextUtils.getContextParallelValue(context, ContextKey.CLUSTER_NAMES);
    }

    @Override
    public McObproxyClusterKey getMcObProxyClusterKey(Context context) {
        String mcObProxyClusterKeyJson = ContextUtils.getContextValue(context, ContextKey.MC_OBPROXY_CLUSTER_KEY);
        // An empty or missing MC key means a flow that stored only OBPROXY_CLUSTER_ID, so the
        // obproxy cluster is assumed to belong to this node's OCP cluster.
        if (StringUtils.isEmpty(mcObProxyClusterKeyJson)) {
            log.info("Mc obproxy cluster key not found in context, now use obproxy cluster id");
            Long obproxyClusterId = ContextUtils.getContextLongValue(context, ContextKey.OBPROXY_CLUSTER_ID);
            Long currentOcpClusterId = Beans.ocpClusterManager().getCurrentOcpClusterId();
            return McObproxyClusterKey.of(currentOcpClusterId, obproxyClusterId);
        }
        return JsonUtils.fromJson(mcObProxyClusterKeyJson, McObproxyClusterKey.class);
    }
}
