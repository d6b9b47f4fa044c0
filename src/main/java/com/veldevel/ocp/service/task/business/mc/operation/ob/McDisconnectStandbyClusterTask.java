/*
 * Provides the cluster operator used by the inherited disconnect-standby logic, built through the
 * multi-cluster operator factory from the cluster name and the standby OB cluster id held in the
 * task context.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.task.business.cluster.DisconnectStandbyClusterTask;

public class McDisconnectStandbyClusterTask extends DisconnectStandbyClusterTask {

    @Override
    public ClusterOperator getClusterOperator(Context ctx) {
        String clusterName = ContextUtils.getContextValue(ctx, ContextKey.CLUSTER_NAME);
        Long obClusterId = ContextUtils.getContextLongValue(ctx, ContextKey.STANDBY_OB_CLUSTER_ID);
        McObClusterOperatorFactory operatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
        // Passing the standby id together with the name makes the operator target that standby
        // cluster.
        ObOperator obOperator = operatorFactory.createObOperator(clusterName, obClusterId);
        return obOperator.cluster();
    }
}
