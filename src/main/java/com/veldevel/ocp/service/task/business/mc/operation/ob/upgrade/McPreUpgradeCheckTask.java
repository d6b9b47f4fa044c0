/*
 * Gives the inherited pre-upgrade check an ObOperator bound to the primary cluster of a
 * multi-cluster setup. getObOperator asks the leader OCP cluster's operation manager for the
 * primary McObCluster named by CLUSTER_NAME. McObClusterOperatorFactory then builds the operator
 * from that primary's OB cluster name and id.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import static com.veldevel.ocp.core.util.ContextUtils.getContextValue;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.task.business.cluster.PreUpgradeCheckTask;

public class McPreUpgradeCheckTask extends PreUpgradeCheckTask {

    @Override
    public ObOperator getObOperator(Context context) {
        String clusterName = getContextValue(context, ContextKey.CLUSTER_NAME);
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        // The lookup always goes through the leader OCP cluster returned by OcpClusterManager,
        // whichever OCP cluster this task runs on.
        McObCluster primary = OcpMultiClusterOperationManagers.getMcObClusterOperationManager(
            ocpClusterManager.getLeaderOcpCluster()).getPrimaryMcObClusterByName(clusterName);
        McObClusterOperatorFactory mcObClusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
        return mcObClusterOperatorFactory.createObOperator(primary.getObClusterName(), primary.getObClusterId());
    }

}
