/*
 * Applies a set of cluster parameters to the cluster named by CLUSTER_ID. The parameters arrive in
 * the context as one string under OB_CLUSTER_PARAMETER_MAP.
 * TenantParameterUtils.contextStringToParams turns the string into a name-to-value map, and
 * ObParameterService.setClusterParameters applies it. Rollback and cancel only log.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.parameter.ObParameterService;
import com.veldevel.ocp.obops.parameter.TenantParameterUtils;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class SetObClusterParametersTask implements Subtask {

    @Override
    public String getName() {
        return "Set ob cluster parameters";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        // Both values are checked with Validate.notNull, which throws NullPointerException with
        // the given message, before any bean is looked up or any parameter is parsed.
        Long clusterId = context.getLong(ContextKey.CLUSTER_ID);
        String obClusterParameters = context.get(ContextKey.OB_CLUSTER_PARAMETER_MAP);
        Validate.notNull(clusterId, "clusterId should not be null");
        Validate.notNull(obClusterParameters, "obClusterParameters should not be null");

        ObParameterService obParameterService = BeanUtils.getBean(ObParameterService.class);
        Map<String, String> parameters = TenantParameterUtils.contextStringToParams(obClusterParameters);
        obParameterService.setClusterParameters(clusterId, parameters);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Parameters already applied by run are not reverted on rollback.
        log.info("do nothing when rollback");
        return context;
    }

    @Override
    public void cancel() {
        log.info("do nothing when cancel");
    }
}
