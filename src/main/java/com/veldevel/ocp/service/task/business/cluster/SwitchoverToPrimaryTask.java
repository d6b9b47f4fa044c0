/*
 * Promotes the standby cluster named by STANDBY_CLUSTER_ID to primary through its cluster
 * operator. The call is skipped when the cluster already reports the primary role, so a rerun does
 * not issue it twice. Rollback does nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obsdk.enums.ClusterRole;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCluster;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class SwitchoverToPrimaryTask implements Subtask {

    @Override
    public String getName() {
        return "Switchover to primary";
    }

    @Override
    public int getDefaultTimeout() {
        return 5 * 60;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        String standbyClusterIdStr = context.get(ContextKey.STANDBY_CLUSTER_ID.getValue());

        Validate.notNull(standbyClusterIdStr);
        Long standbyClusterId = Long.parseLong(standbyClusterIdStr);

        log.info("begin to switchover standby cluster to primary, standby clusterId={}", standbyClusterId);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(standbyClusterId);
        ObCluster obCluster = operator.getCluster();
        // The role is compared as a case-sensitive string against the enum's toString; a null role
        // does not match, so the switchover is issued.
        if (StringUtils.equals(ClusterRole.PRIMARY.toString(), obCluster.getClusterRole())) {
            log.info("target cluster has already been primary");
        } else {
            log.info("switchover to primary");
            operator.switchoverToPrimary();
        }
        log.info("switchover to primary finished");

        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }
}
