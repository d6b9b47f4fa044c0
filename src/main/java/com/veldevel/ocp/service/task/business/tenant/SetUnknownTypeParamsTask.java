/*
 * Applies a set of tenant settings whose kind is not known in advance. run decodes the name-value
 * pairs stored in the context. For each name, it asks the tenant's accessor whether the name is a
 * parameter, visible or hidden, or a system variable, and sets it that way. Names that match
 * neither, or whose set throws, are gathered, and one error listing them all is reported after
 * every name has been tried.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.parameter.ObSystemVariableService;
import com.veldevel.ocp.obops.parameter.TenantParameterUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.ParameterAccessor;
import com.veldevel.ocp.obsdk.accessor.VariableAccessor;
import com.veldevel.ocp.obsdk.accessor.variable.model.ObTenantVariable;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class SetUnknownTypeParamsTask implements Subtask {

    @Override
    public String getName() {
        return "Set unknown type params";
    }

    @Override
    public int getDefaultTimeout() {
        // 30 * 60 = 1800 seconds for the whole loop over all names.
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ctx.getLong(ContextKey.TENANT_ID);
        // Validate.notNull throws a NullPointerException with this message when the context has no
        // tenant id.
        Validate.notNull(tenantId, "tenantId should not be null");
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);

        String unknownTypeParams = ctx.get(ContextKey.UNKNOWN_TYPE_PARAM_MAP);
        // Covers both a missing key and an empty string; the tenant record has already been loaded
        // by this point.
        if (StringUtils.isEmpty(unknownTypeParams)) {
            log.info("Do not have unknown type param to set.");
            return ctx;
        }

        Map<String, String> parameters = TenantParameterUtils.contextStringToParams(unknownTypeParams);
        ObSystemVariableService obSystemVariableService = BeanUtils.getBean(ObSystemVariableService.class);
        ObAccessorFactory obAccessorFactory = BeanUtils.getBean(ObAccessorFactory.class);
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(tenantId);
        ParameterAccessor parameterAccessor = obAccessor.parameter();
        VariableAccessor variableAccessor = obAccessor.variable();
        List<String> failedSetParamNameList = new ArrayList<>();
        for (Map.Entry<String, String> param : parameters.entrySet()) {
            String name = param.getKey();
            String value = param.getValue();

            try {
                // Parameter is checked before variable, so a name found as both is set only as a
                // parameter.
                if (isParameterType(name, parameterAccessor)) {
                    parameterAccessor.setParameter(name, value);
                    continue;
                }
                if (isVariableType(name, variableAccessor)) {
                    // On a standby tenant a variable is skipped with a warning and not counted as
                    // failed, so it does not make the task fail.
                    if (TenantRole.STANDBY.equals(obTenantEntity.getRole())) {
                        log.warn("Standby tenant can't set variables, skip set {}={}.", name, value);
                        continue;
                    }
                    // Variables are set through the system variable service by tenant id, one
                    // single-item list per name, not through the variable accessor used for the
                    // lookup.
                    obSystemVariableService.setVariables(tenantId,
                            Collections.singletonList(
                                    SetVariableInput.builder()
                                            .name(name).value(value).build()));
                    continue;
                }
                log.info("Could find param type by ob, name={}, value={}.", name, value);
                failedSetParamNameList.add(name);
            } catch (Exception ex) {
                log.info("Exception occurs when set {}={}, ex:", name, value, ex);
                failedSetParamNameList.add(name);
            }
        }
        // Passes only when no name failed. For example, with three names where one is unknown, the
        // error carries the tenant id and a list holding that one name, while the other two are
        // already applied.
        ExceptionUtils.unExpected(failedSetParamNameList.isEmpty(), ErrorCodes.OB_TENANT_PARAMETER_SET_FAILED,
                tenantId, failedSetParamNameList);
        return ctx;
    }

    /**
     * A name counts as a parameter if either the normal or the hidden parameter lookup returns any
     * row; the hidden lookup runs only when the normal one is empty.
     */
    private boolean isParameterType(String paramName, ParameterAccessor accessor) {
        List<ObParameter> parameter = accessor.getParameter(paramName);
        if (!parameter.isEmpty()) {
            return true;
        }
        List<ObParameter> hiddenParameter = accessor.getHiddenParameter(paramName);
        return !hiddenParameter.isEmpty();
    }

    private boolean isVariableType(String paramName, VariableAccessor accessor) {
        List<ObTenantVariable> variables = accessor.showVariables(Collections.singletonList(paramName));
        return !variables.isEmpty();
    }

    @Override
    public Context rollback(Context ctx) {
        log.info("Do nothing when rollback.");
        return ctx;
    }

    @Override
    public void cancel() {}
}
