package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PreUpgradeCheckTask implements Subtask {
    @Override
    public String getName() {
        return "Pre check for upgrade";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {

    }

    /**
     * Builds the operator from PRIMARY_CLUSTER_ID, not CLUSTER_ID.
     */
    public ObOperator getObOperator(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.PRIMARY_CLUSTER_ID);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        return userObOperatorFactory.createObOperator(clusterId);
    }

    @Override
    public Context run(Context c) {
        ObOperator operator = getObOperator(c);
        String obVersion = operator.cluster().getObVersion();
        if (ObSdkUtils.versionBefore(obVersion, "4.0.0.0")) {
            Long tempReplicaCount = operator.cluster().getTmpReplicaCount();
            // Comparing the Long to 0 unboxes it, so a count of 0 meets the condition, and a null
            // count throws NullPointerException.
            ExceptionUtils.unExpected(tempReplicaCount == 0, "temp replica exit", String.format("temp replica count:%s", tempReplicaCount));
        }

        List<ObParameter> parameters = operator.parameter().getClusterParameter("enable_auto_leader_switch");
        // Each returned parameter entry is tested on its own. The comparison ignores case, so
        // "true" also passes, and an empty list tests nothing.
        for (ObParameter parameter : parameters) {
            ExceptionUtils.unExpected("TRUE".equalsIgnoreCase(parameter.getValue()), "parameter enable_auto_leader_switch check failed", "exists parameter enable_auto_leader_switch not true");
        }
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
