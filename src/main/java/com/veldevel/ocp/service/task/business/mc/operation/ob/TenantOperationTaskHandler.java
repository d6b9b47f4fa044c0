/*
 * Blocks until a parameter shows a target value in every row reported for it. It re-reads the
 * parameter through the retry helper until all rows match or the timeout ends. The three overloads
 * differ only in where the rows come from: a tenant entity resolved to its own accessor, a given
 * accessor, or a sys operator queried for another tenant's parameters.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.obsdk.accessor.ParameterAccessor;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TenantOperationTaskHandler {

    public void waitParameterSetFinish(ObTenantEntity tenant, String param, String targetVal, Duration timeout) {
        // An accessor bound to this tenant's id is created, and the work is handed to the accessor
        // overload.
        ParameterAccessor parameterAccessor =
                Beans.obAccessorFactory().createObAccessor(tenant.getId()).parameter();
        waitParameterSetFinish(parameterAccessor, param, targetVal, timeout);
    }

    public void waitParameterSetFinish(
            ParameterAccessor parameterAccessor, String param, String targetVal, Duration timeout) {
        Retry.executeUntilWithTimeout(
                () -> {
                    List<ObParameter> parameters = parameterAccessor.getParameter(param);
                    // The check is true only when every returned row equals targetVal. An empty
                    // list also counts as done, because allMatch on an empty stream is true.
                    return parameters.stream().allMatch(p -> p.getValue().equals(targetVal));
                },
                finish -> finish, 5, timeout);
    }

    /**
     * Wait until every listed value of the tenant parameter equals the target value.
     */
    public void waitParameterSetFinish(
            ParameterOperator sysParameterOperator, String param, String targetVal, Duration timeout, Long obTenantId) {
        Retry.executeUntilWithTimeout(
                () -> {
                    List<ObTenantParameter> parameters = sysParameterOperator.listTenantParameters(obTenantId, param);
                    return parameters.stream().allMatch(p -> p.getValue().equals(targetVal));
                },
                finish -> finish, 5, timeout);
    }
}
