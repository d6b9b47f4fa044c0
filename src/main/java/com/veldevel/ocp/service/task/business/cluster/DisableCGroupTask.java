/*
 * Sets the cluster-level parameter enable_cgroup to "False" on the cluster named by CLUSTER_ID in
 * the context, logging before and after the change. Rollback leaves the parameter as it is and
 * returns the context unchanged, so an undone run does not turn cgroup back on.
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
public class DisableCGroupTask implements Subtask {

    @Override
    public String getName() {
        return "Disable CGroup";
    }

    @Override
    public int getDefaultTimeout() {
        // 120 seconds.
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        log.info("Update parameter enable_cgroup for cluster: {}", clusterId);
        ParameterOperator parameterOperator = userObOperatorFactory.createParameterOperator(clusterId);
        // The value is passed as the string "False", not as a Boolean as some other tasks do.
        parameterOperator.setClusterParameter("enable_cgroup", "False");
        log.info("Update parameter enable_cgroup for cluster: {} success", clusterId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
