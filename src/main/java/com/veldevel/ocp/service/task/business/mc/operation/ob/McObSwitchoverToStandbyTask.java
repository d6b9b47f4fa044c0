/*
 * Demotes the current primary cluster to standby, skipping the call when its role is already
 * STANDBY. The cluster name and primary id are validated before any connection is made. Rollback
 * inspects the standby cluster first. If the standby has already become primary, the switchover is
 * treated as complete and nothing is undone. Otherwise the original primary is switched back to
 * primary unless it already holds that role.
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
import org.apache.commons.lang3.Validate;

@Slf4j
public class McObSwitchoverToStandbyTask implements Subtask {

    @Override
    public String getName() {
        return "Mc ob switch to standby";
    }

    @Override
    public Context run(Context ctx) {
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME.getValue());
        String primaryObClusterIdStr = ctx.get(ContextKey.PRIMARY_OB_CLUSTER_ID.getValue());

        // Validate.notEmpty throws NullPointerException for a null value and
        // IllegalArgumentException for an empty one.
        Validate.notEmpty(clusterName,
            "[McObSwitchoverToStandbyTask]: param 'clusterName' can't be empty");
        Validate.notEmpty(primaryObClusterIdStr,
            "[McObSwitchoverToStandbyTask]: param 'primaryClusterId' can't be empty");

        McObClusterOperatorFactory obClusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);

        Long primaryObClusterId = Long.parseLong(primaryObClusterIdStr);
        ObOperator obOperator = obClusterOperatorFactory.createObOperator(clusterName, primaryObClusterId);
        ClusterOperator operator = obOperator.cluster();

        ObCluster obCluster = operator.getCluster();
        // An already-standby role skips the call, so repeating the task is harmless.
        if (StringUtils.equals(ClusterRole.STANDBY.toString(), obCluster.getClusterRole())) {
            log.info("[McObSwitchoverToStandbyTask]:target cluster has already been standby");
        } else {
            log.info("[McObSwitchoverToStandbyTask]:switchover to standby");
            operator.switchoverToStandby();
        }
        log.info("[McObSwitchoverToStandbyTask]:switchover to standby finished");
        return ctx;
    }

    @Override
    public int getDefaultTimeout() {
        // Five minutes, expressed as 300 seconds.
        return 300;
    }

    @Override
    public Context rollback(Context ctx) {
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME.getValue());
        // Unlike run, rollback does not validate its keys. A missing id throws
        // NumberFormatException from Long.parseLong.
        Long standbyObClusterId = Long.parseLong(ctx.get(ContextKey.STANDBY_OB_CLUSTER_ID));
        Long primaryObClusterId = Long.parseLong(ctx.get(ContextKey.PRIMARY_OB_CLUSTER_ID));

        McObClusterOperatorFactory obClusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);

        ObOperator standbyObOperator = obClusterOperatorFactory.createObOperator(clusterName, standbyObClusterId);
        ClusterOperator standbyOperator = standbyObOperator.cluster();
        ObCluster standbyCluster = standbyOperator.getCluster();
        // If the standby already reports PRIMARY, reverting the old primary could leave no primary
        // or two primaries, so rollback stops here.
        if (StringUtils.equals(ClusterRole.PRIMARY.toString(), standbyCluster.getClusterRole())) {
            log.info("[McObSwitchoverToStandbyTask]:target standby cluster has been primary,"
                    + " switchover is success");
            return ctx;
        }

        ObOperator obOperator = obClusterOperatorFactory.createObOperator(clusterName, primaryObClusterId);
        ClusterOperator operator = obOperator.cluster();
        ObCluster obCluster = operator.getCluster();
        // The original primary is switched back only when its role is not already PRIMARY. This
        // avoids a second switchover call on a cluster that was never demoted.
        if (!StringUtils.equals(ClusterRole.PRIMARY.toString(), obCluster.getClusterRole())) {
            log.info("[McObSwitchoverToStandbyTask]:switchover back to primary");
            operator.switchoverToPrimary();
        }
        log.info("[McObSwitchoverToStandbyTask]:rollback finished");
        return ctx;
    }

    @Override
    public void cancel() {}
}
