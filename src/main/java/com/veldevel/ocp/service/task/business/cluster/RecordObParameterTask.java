package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Records the parameter values an upgrade changes, so they can be restored after it.
 */
public class RecordObParameterTask {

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
}
