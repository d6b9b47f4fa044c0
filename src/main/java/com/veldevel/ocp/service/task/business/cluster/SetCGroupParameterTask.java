/*
 * Sets the cluster-wide enable_cgroup parameter to the boolean held in the context under
 * ENABLE_CGROUP. The change is made through a ParameterOperator for the cluster, and rollback
 * leaves the value as it was set.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetCGroupParameterTask implements Subtask {

    @Override
    public String getName() {
        return "Set enable_cgroup parameter";
    }

    @Override
    public int getDefaultTimeout() {
        // Two minutes, in seconds.
        return 2 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        Boolean enableCgroup = ContextUtils.getContextBooleanValue(ctx, ContextKey.ENABLE_CGROUP);
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        log.info("Update parameter enable_cgroup to {} for cluster: {}", enableCgroup, clusterId);
        ParameterOperator parameterOperator = userObOperatorFactory.createParameterOperator(clusterId);
        // The value is applied at cluster level in one call. The boolean from the context is
        // passed through as is.
        parameterOperator.setClusterParameter("enable_cgroup", enableCgroup);
        log.info("Update parameter enable_cgroup to {} for cluster: {} success", enableCgroup, clusterId);
        return ctx;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context rollback(Context c) {
        // Nothing is restored, so after a rollback the parameter keeps the value run set.
        return c;
    }

}
