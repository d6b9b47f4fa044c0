/*
 * Promotes the standby cluster named by CLUSTER_NAME and STANDBY_OB_CLUSTER_ID to primary. Its
 * current role is read first, and the switchover runs only when that role is not already PRIMARY.
 * Because of this, a re-run after success does nothing. Rollback returns the context unchanged.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obsdk.enums.ClusterRole;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCluster;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class McObSwitchoverToPrimaryTask implements Subtask {

    @Override
    public String getName() {
        return "Mc ob switchover to primary";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME);
        Long standbyObClusterId = Long.parseLong(ctx.get(ContextKey.STANDBY_OB_CLUSTER_ID));

        log.info("MC: begin to switchover standby cluster to primary, standby cluster={}",
            clusterName + ":" + standbyObClusterId);

        McObClusterOperatorFactory operatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);

        ObOperator obOperator = operatorFactory.createObOperator(clusterName, standbyObClusterId);
        ClusterOperator operator = obOperator.cluster();
        ObCluster obCluster = operator.getCluster();
        // The role is compared as a string against ClusterRole.PRIMARY.toString(). A null role
        // therefore takes the switchover branch.
        if (StringUtils.equals(ClusterRole.PRIMARY.toString(), obCluster.getClusterRole())) {
            log.info("target cluster has already been primary");
        } else {
            log.info("switchover to primary");
            // This is the only line in the task that changes cluster state.
            operator.switchoverToPrimary();
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}

}
