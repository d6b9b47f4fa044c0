package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Records the parameter values an upgrade changes, so they can be restored after it.
 */
@Slf4j
public class RecordObParameterTask implements Subtask {

    /**
     * The tenant parameter an upgrade moves to the new version.
     */
    static final String COMPATIBLE_PARAMETER = "compatible";

    /**
     * The current values must be readable: the cluster must have a root server to read them
     * through, and every tenant must report its value.
     */
    public static void validateParameterCurrentValue(ObClusterEntity cluster) {
        ObOperator operator = BeanUtils.getBean(UserObOperatorFactory.class).createObOperator(cluster.getId());
        ExceptionUtils.require(CollectionUtils.isNotEmpty(operator.cluster().listRootService()),
                ErrorCodes.OB_CLUSTER_ROOT_SERVER_NOT_FOUND, cluster.getName());
        Set<String> reported = operator.parameter().listTenantParameters(COMPATIBLE_PARAMETER).stream()
                .map(ObTenantParameter::getTenantName)
                .collect(Collectors.toSet());
        for (ObTenantEntity tenant : cluster.getTenants()) {
            ExceptionUtils.require(reported.contains(tenant.getName()), ErrorCodes.OB_TENANT_PARAMETER_NOT_FOUND,
                    tenant.getName(), COMPATIBLE_PARAMETER);
        }
    }

    @Override
    public String getName() {
        return "Record OB parameters";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {
    }

    /**
     * The cluster of this copy of the node, which runs once per entry of CLUSTER_IDS.
     */
    public Long getClusterId(Context c) {
        return ContextUtils.getContextParallelLongValue(c, ContextKey.CLUSTER_IDS);
    }

    /**
     * Puts the cluster's tenant values of the parameter, tenant name to value, under
     * {@link #parametersKey(Long)}.
     */
    @Override
    public Context run(Context c) {
        Long clusterId = getClusterId(c);
        ObOperator operator = BeanUtils.getBean(UserObOperatorFactory.class).createObOperator(clusterId);
        Map<String, String> values = new LinkedHashMap<>();
        for (ObTenantParameter parameter : operator.parameter().listTenantParameters(COMPATIBLE_PARAMETER)) {
            values.put(parameter.getTenantName(), parameter.getValue());
        }
        log.info("record parameter {} of cluster {}: {}", COMPATIBLE_PARAMETER, clusterId, values);
        c.put(parametersKey(clusterId), JsonUtils.toJsonString(values));
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    /**
     * Example: cluster 12 gives "12.recorded_ob_parameters".
     */
    public static String parametersKey(Long clusterId) {
        return clusterId + ".recorded_ob_parameters";
    }
}
