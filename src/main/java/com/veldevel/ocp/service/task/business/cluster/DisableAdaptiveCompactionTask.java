/*
 * Turns off the hidden "_enable_adaptive_compaction" parameter for every tenant of a cluster while
 * recording which tenants already had it off, so that rollback can restore the earlier per-tenant
 * state. run reads the cluster id from the context, stores the already-disabled tenant names under
 * DISABLED_ADAPTIVE_COMPACTION_TENANTS, and then sets the parameter to "False" for tenant "all".
 * rollback reads that list back. A missing list means nothing to undo, and an empty list means
 * every tenant had it on, so all are set to "True". Otherwise only the tenants absent from the
 * list are set back to "True".
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.google.common.collect.Sets;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DisableAdaptiveCompactionTask implements Subtask {

    private static final String ENABLE_ADAPTIVE_COMPACTION_PARAM = "_enable_adaptive_compaction";

    @Override
    public String getName() {
        return "Disable all tenants adaptive compaction parameter";
    }

    @Override
    public int getDefaultTimeout() {
        // 300 seconds, in the same unit as the other tasks' timeouts.
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        ParameterOperator parameterOperator = userObOperatorFactory.createParameterOperator(clusterId);

        List<ObTenantParameter> parameters =
                parameterOperator.getHiddenTenantParameter(ENABLE_ADAPTIVE_COMPACTION_PARAM);
        // Boolean.FALSE.toString() is "false", and the comparison ignores case, so "False" and
        // "FALSE" both count as disabled; for example, tenants t1=False and t2=True give the set
        // {t1}.
        Set<String> disabledTenants =
                parameters.stream().filter(p -> p.getValue().equalsIgnoreCase(Boolean.FALSE.toString()))
                        .map(ObTenantParameter::getTenantName).collect(Collectors.toSet());
        ctx.putList(ContextKey.DISABLED_ADAPTIVE_COMPACTION_TENANTS, new ArrayList<>(disabledTenants));

        alterAllAdaptiveCompactionValue(parameterOperator, "False");

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        List<String> disabledTenants = ctx.getList(ContextKey.DISABLED_ADAPTIVE_COMPACTION_TENANTS);
        // Null means run never reached the point of recording the list, so the parameter was not
        // changed and there is nothing to restore.
        if (disabledTenants == null) {
            return ctx;
        }

        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        ObOperator obOperator = userObOperatorFactory.createObOperator(clusterId);
        ParameterOperator parameterOperator = obOperator.parameter();

        // An empty list means no tenant had the parameter off before run, so one update on "all"
        // restores them together.
        if (disabledTenants.isEmpty()) {
            alterAllAdaptiveCompactionValue(parameterOperator, "True");
        } else {
            TenantOperator tenantOperator = obOperator.tenant();
            // The tenant list is read fresh from the cluster, so tenants created after run are
            // also included and set to "True".
            Set<String> allTenants =
                    tenantOperator.listTenant().stream().map(ObTenant::getTenantName).collect(Collectors.toSet());
            Set<String> disabledTenantSet = Sets.newHashSet(disabledTenants);
            // For example, all tenants {a, b, c} and recorded {b} give {a, c}, which are set to
            // "True" while b stays "False".
            Sets.SetView<String> enabledTenants = Sets.difference(allTenants, disabledTenantSet);
            enabledTenants.forEach(t -> {
                SetObParameter setObParameter = SetObParameter.builder().tenant(t).name(ENABLE_ADAPTIVE_COMPACTION_PARAM)
                        .value("True").build();
                parameterOperator.setTenantParameter(setObParameter);
            });
        }

        return ctx;
    }

    @Override
    public void cancel() {}

    /**
     * Tenant "all" applies the value to every tenant in one call; the extra 3600 argument is given
     * only here, not in the per-tenant calls in rollback.
     */
    private void alterAllAdaptiveCompactionValue(ParameterOperator operator, String value) {
        SetObParameter setObParameter =
                SetObParameter.builder().tenant("all").name(ENABLE_ADAPTIVE_COMPACTION_PARAM).value(value).build();
        log.info("Set parameter {} to {}", ENABLE_ADAPTIVE_COMPACTION_PARAM, value);
        operator.setTenantParameter(setObParameter, 3600L);
        log.info("Set parameter {} to {} success", ENABLE_ADAPTIVE_COMPACTION_PARAM, value);
    }

}
