/*
 * Creates an OceanBase standby tenant linked to a primary tenant, using a JSON parameter object
 * and other values stored in the task context. The primary tenant's name and access points come
 * from the multi-cluster leader when multi-cluster mode is on, and from local metadata otherwise.
 * In NETWORK log transport mode, the parameters in OPTIMIZE_PARAMETERS are set on the primary
 * tenant before creation and restored afterwards. Their original values travel through the
 * context, so rollback can also restore them. After creation, the new OB tenant id is saved to the
 * tenant entity and, in multi-cluster mode, pushed through the multi-cluster adapter.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.PasswordUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.ha.mc.McObTenantAccessorFactory;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.model.ResourcePool;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obops.util.TenantUtils;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.ParameterAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.CreateStandbyTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateStandbyTenantTask implements Subtask {

    /**
     * Maps parameter names to the values applied on the primary tenant during NETWORK-mode
     * creation. Before each value is set, the name's current value is saved into the context under
     * OB_TENANT_PARAMETERS_MAP_JSON so it can be put back later.
     */
    private static final Map<String, String> OPTIMIZE_PARAMETERS = new HashMap<>();

    static {
        OPTIMIZE_PARAMETERS.put("standby_db_fetch_log_rpc_timeout", "1200s");
    }

    @Override
    public String getName() {
        return "Create standby tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        String createTenantParamJson = ContextUtils.getContextValue(ctx, ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON);
        CreateStandbyTenantParam param = JsonUtils.fromJson(createTenantParamJson, CreateStandbyTenantParam.class);

        LogTransportMode logTransportMode = param.getLogTransportMode();
        if (LogTransportMode.NETWORK.equals(logTransportMode)) {
            // Runs before createStandbyTenant so the changed values are in effect while the
            // standby is being built.
            TaskUtils.safeExecute(() -> setOptimizeParameters(ctx));
        }
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        log.info("Begin to create standby tenant, param:{}", param);

        String resourcePoolListJson = ContextUtils.getContextValue(ctx, ContextKey.RESOURCE_POOL_LIST_JSON);
        List<ResourcePool> resourcePoolList = JsonUtils.fromJsonList(resourcePoolListJson, ResourcePool.class);

        String username = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_USERNAME);
        String password = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_PASSWORD);
        // The read-only password is escaped for the MySQL command line before it goes into the
        // creation input.
        password = PasswordUtils.escapeMysqlCmdLine(password);

        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // Supplies the cluster id for the operator and, outside multi-cluster mode, the linked
        // primary tenant.
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(tenantId);

        String primaryTenantName = getPrimaryTenantName(standby, param);

        ObAccessor obAccessor = getPrimaryTenantObAccessor(ctx);
        // The primary tenant's access points are handed to the standby so it knows where to reach
        // the primary.
        List<ObAccessPoint> accessPointList = obAccessor.standby().getTenantAccessPoint();

        CreateStandbyTenantInput input = new CreateStandbyTenantInput();
        input.setName(param.getName());
        input.setLocality(TenantUtils.buildLocality(param.getZones()));
        input.setPrimaryTenant(primaryTenantName);
        input.setPrimaryUsername(username);
        input.setPrimaryPassword(password);
        input.setAccessPointList(accessPointList);
        // Only the pool names are passed to OB; the other ResourcePool fields are dropped here.
        input.setResourcePoolList(resourcePoolList.stream()
                .map(ResourcePool::getName)
                .collect(Collectors.toList()));
        input.setPrimaryZone(param.getPrimaryZone());

        TenantOperator tenantOperator =
                Beans.userObOperatorFactory().createTenantOperator(standby.getClusterId());
        ObTenant standbyTenant = tenantOperator.createStandbyTenant(input);
        log.info("Success to create standby tenant in ob");

        // Reads the entity again instead of reusing the earlier one before writing the OB tenant
        // id returned by creation.
        ObTenantEntity tenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
        tenantEntity.setObTenantId(standbyTenant.getTenantId());
        tenantDaoManager.saveTenant(tenantEntity);
        // Restoring happens only after a successful creation; if createStandbyTenant throws, the
        // saved values are restored only by rollback.
        if (LogTransportMode.NETWORK.equals(logTransportMode)) {
            TaskUtils.safeExecute(() -> recoverOptimizeParameters(ctx));
        }

        if (Beans.ocpClusterProperty().isMultiClusterModeEnabled()) {
            McObTenantOperationAdapter mcObTenantOperationAdapter = Beans.mcObTenantOperationAdapter();
            mcObTenantOperationAdapter.updateObTenantId(tenantEntity);
            mcObTenantOperationAdapter.updateUnitInfo(tenantEntity);
        }

        log.info("Success to save ob tenant id to meta");

        return ctx;
    }

    /**
     * In multi-cluster mode the primary may belong to another OCP cluster, so its name is fetched
     * from the leader manager by primary cluster id and primary tenant id. Otherwise it is read
     * from the primary tenant linked to the standby entity.
     */
    private String getPrimaryTenantName(ObTenantEntity standby, CreateStandbyTenantParam param) {
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            McObTenantOperationManager mcObTenantOperationManager =
                    OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
            McObTenant mcObTenant = mcObTenantOperationManager.getMcObTenant(
                    param.getPrimaryOcpClusterId(), param.getPrimaryTenantId());
            return mcObTenant.getTenantName();
        } else {
            return standby.getPrimaryTenant().getName();
        }
    }

    private void setOptimizeParameters(Context ctx) {
        ObAccessor obAccessor = getPrimaryTenantObAccessor(ctx);
        ParameterAccessor accessor = obAccessor.parameter();
        OPTIMIZE_PARAMETERS.forEach((name, value) -> {
            log.info("begin to set optimize parameter {}:{}", name, value);

            // The lookup can return several entries for one name. All of them must share a single
            // value, because only one original value is recorded and later restored. For example,
            // "600s","600s" has one distinct value and passes, while "600s","900s" fails the
            // require check.
            List<ObParameter> clusterParameter = accessor.getParameter(name);
            boolean singleVal = clusterParameter.stream()
                    .map(ObParameter::getValue)
                    .distinct()
                    .count() == 1L;
            ExceptionUtils.require(singleVal, ErrorCodes.COMMON_UNEXPECTED, "value is not single in tenant", name);
            // Index 0 is safe only after the check above, because a non-empty list is needed to
            // count one distinct value.
            String currentVal = clusterParameter.get(0).getValue();

            // Record the original value in context so it can be recovered later.
            String mapJson = Optional.ofNullable(ctx.get(ContextKey.OB_TENANT_PARAMETERS_MAP_JSON)).orElse("{}");
            Map<String, String> currentValMap = MapUtils.toMap(mapJson, String.class, String.class);
            currentValMap.put(name, currentVal);
            ctx.put(ContextKey.OB_TENANT_PARAMETERS_MAP_JSON, JsonUtils.toJsonString(currentValMap));
            accessor.setParameter(SetObParameter.builder().name(name).value(value).build());
            // Blocks until every returned entry shows the new value before moving on.
            waitParameterSetOk(accessor, name, value);
            log.info("success to set optimize parameter {}:{}, original value:{}", name, value, currentVal);
        });
    }

    /**
     * Both creation and the parameter steps use this accessor, so all parameter changes target the
     * primary tenant. Multi-cluster mode parses the parameter JSON again to get the primary's
     * cluster and tenant ids; single-cluster mode uses PRIMARY_TENANT_ID from the context.
     */
    private ObAccessor getPrimaryTenantObAccessor(Context context) {
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            String paramJson = ContextUtils.getContextValue(context, ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON);
            CreateStandbyTenantParam param = JsonUtils.fromJson(paramJson, CreateStandbyTenantParam.class);
            McObTenantAccessorFactory accessorFactory = BeanUtils.getBean(McObTenantAccessorFactory.class);
            return accessorFactory.createObAccessor(param.getPrimaryOcpClusterId(), param.getPrimaryTenantId());
        } else {
            Long primaryTenantId = ContextUtils.getContextLongValue(context, ContextKey.PRIMARY_TENANT_ID);
            return Beans.obAccessorFactory().createObAccessor(primaryTenantId);
        }
    }

    private void recoverOptimizeParameters(Context ctx) {
        ObAccessor obAccessor = getPrimaryTenantObAccessor(ctx);
        ParameterAccessor accessor = obAccessor.parameter();
        String currentValMapJson = ctx.get(ContextKey.OB_TENANT_PARAMETERS_MAP_JSON);
        // Only recorded entries are restored, so in non-NETWORK mode, or when setting failed
        // before recording, nothing is written back. This makes the unconditional call in rollback
        // harmless.
        if (StringUtils.isNotEmpty(currentValMapJson)) {
            Map<String, String> currentValueMap = MapUtils.toMap(currentValMapJson, String.class, String.class);
            currentValueMap.forEach((name, value) -> {
                log.info("begin to recover optimize parameter {}:{}", name, value);
                accessor.setParameter(SetObParameter.builder().name(name).value(value).build());
                waitParameterSetOk(accessor, name, value);
                log.info("success to recover optimize parameter {}:{}", name, value);
            });
        }
    }

    /**
     * Polls getParameter until every returned entry equals the expected value, within a one-minute
     * timeout. An empty result also satisfies allMatch.
     */
    private void waitParameterSetOk(ParameterAccessor operator, String name, String value) {
        Retry.executeUntilWithTimeout(() -> operator.getParameter(name),
                parameters -> parameters.stream()
                        .allMatch(p -> p.getValue().equals(value)),
                3,
                Duration.ofMinutes(1)
        );
    }

    @Override
    public Context rollback(Context ctx) {
        String createTenantParamJson = ContextUtils.getContextValue(ctx, ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON);
        CreateStandbyTenantParam param = JsonUtils.fromJson(createTenantParamJson, CreateStandbyTenantParam.class);

        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);

        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        TenantOperator tenantOperator = userObOperatorFactory.createTenantOperator(clusterId);
        ObTenant tenant = tenantOperator.getTenant(param.getName());
        if (tenant != null) {
            log.warn("Tenant {} already been created, drop it now.", tenant.getTenantName());
            tenantOperator.deleteTenant(tenant.getTenantName());
            log.warn("Success to drop tenant {}", tenant.getTenantName());
        }
        TaskUtils.safeExecute(() -> recoverOptimizeParameters(ctx));
        return ctx;
    }

    @Override
    public void cancel() {

    }

    @Override
    public int getRetryCount() {
        // Number of retries allowed for this subtask; because rollback drops any tenant with the
        // requested name, each retry begins from a clean state.
        return 3;
    }
}
