/*
 * Points a primary tenant and its synchronous standby at each other, or clears that link, to match
 * a target protection mode. run resolves the standby from the key in the context, then finds its
 * primary through the primary OCP cluster ID and tenant ID on the standby record, and opens a
 * tenant operator for each side's OB cluster. For MAXIMUM_PERFORMANCE both sides are reset; for
 * any other mode each side gets a destination input describing the other tenant, built by
 * buildTenantSyncDestParam from that tenant's access points and the read-only credentials in the
 * context. Rollback is declared prohibited and does nothing.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.ha.mc.McObTenantAccessorFactory;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ModifySyncStandbyDestInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McModifyTenantSyncDestTask implements Subtask {

    @Override
    public String getName() {
        return "Modify tenant sync dest";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public Context run(Context context) {
        McTenantKey standbyTenantKey = JsonUtils
                .fromJson(context.get(ContextKey.MC_SYNCHRONOUS_STANDBY_TENANT_KEY), McTenantKey.class);
        TenantProtectionMode protectionMode = TenantProtectionMode
                .fromText(ContextUtils.getContextValue(context, ContextKey.TARGET_PROTECTION_MODE));

        McObTenantOperationManager tenantOperationManager = OcpMultiClusterOperationManagers
                .getMcObTenantOperationManagerPreferLeader();
        McObTenant standby = tenantOperationManager.getMcObTenant(standbyTenantKey.getOcpClusterId(),
                standbyTenantKey.getTenantId());
        McObTenantOperationManager mcObTenantOperationManager = OcpMultiClusterOperationManagers
                .getMcObTenantOperationManagerPreferLeader();
        // The primary is located only through the references stored on the standby record, so the
        // standby must already know its primary.
        McObTenant primary = mcObTenantOperationManager.getMcObTenant(standby.getPrimaryTenantOcpClusterId(),
                standby.getPrimaryTenantId());
        McObClusterOperatorFactory clusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
        TenantOperator primaryTenantOperator =
                clusterOperatorFactory.createObOperator(primary.getClusterName()).tenant();
        TenantOperator standbyTenantOperator =
                clusterOperatorFactory.createObOperator(standby.getClusterName()).tenant();
        log.info("Tenant {} and {} will be modify to protection mode: {}", primary.getTenantName(),
                standby.getTenantName(), protectionMode);

        // The reset branch returns early and never reads the read-only credentials, so they are
        // only needed for the other modes.
        if (TenantProtectionMode.MAXIMUM_PERFORMANCE.equals(protectionMode)) {
            log.info("Reset tenants {}、{} to empty", primary.getTenantName(), standby.getTenantName());
            primaryTenantOperator.resetSyncStandbyDest(primary.getTenantName());
            standbyTenantOperator.resetSyncStandbyDest(standby.getTenantName());
            return context;
        }

        // The same read-only username and password are put into both destination inputs.
        String username = context.get(ContextKey.STANDBY_TENANT_READONLY_USERNAME);
        String password = context.get(ContextKey.STANDBY_TENANT_READONLY_PASSWORD);

        ModifySyncStandbyDestInput standbyDestInput = buildTenantSyncDestParam(standby,
                username, password, protectionMode);
        ModifySyncStandbyDestInput primaryDestInput = buildTenantSyncDestParam(primary,
                username, password, protectionMode);
        // The inputs are crossed: the primary receives the input built from the standby, and the
        // standby receives the input built from the primary. The primary is changed first, so if
        // the standby call fails the primary keeps its new destination, and rollback does not
        // restore it.
        primaryTenantOperator.modifySyncStandbyDest(primary.getTenantName(), standbyDestInput);
        log.info("Modify primary tenant sync standby dest to {} success",
                LogMaskUtils.mask(standbyDestInput.toString()));
        standbyTenantOperator.modifySyncStandbyDest(standby.getTenantName(), primaryDestInput);
        log.info("Modify standby tenant sync standby dest to {} success",
                LogMaskUtils.mask(primaryDestInput.toString()));
        return context;
    }


    /**
     * Describes one tenant as a sync destination: its name, the access points read through a
     * standby accessor opened on that tenant, and the given credentials.
     */
    private ModifySyncStandbyDestInput buildTenantSyncDestParam(McObTenant tenant,
            String username, String password, TenantProtectionMode mode) {
        McObTenantAccessorFactory obAccessorFactory = BeanUtils.getBean(McObTenantAccessorFactory.class);
        StandbyAccessor standbyAccessor = obAccessorFactory
                .createObAccessor(tenant.getOcpClusterId(), tenant.getTenantId())
                .standby();
        List<ObAccessPoint> tenantAccessPoint = standbyAccessor.getTenantAccessPoint();
        ModifySyncStandbyDestInput input = new ModifySyncStandbyDestInput();
        input.setTenant(tenant.getTenantName());
        input.setAccessPointList(tenantAccessPoint);
        input.setUsername(username);
        input.setPassword(password);
        // Only MAXIMUM_AVAILABILITY adds the network timeout and health-check interval, both read
        // from PropertyManager; for other modes these fields are left unset on the new input.
        if (TenantProtectionMode.MAXIMUM_AVAILABILITY.equals(mode)) {
            PropertyManager propertyManager = Beans.propertyManager();
            Integer timeoutSeconds = propertyManager.getWriteStandbyLogTimeoutSeconds();
            Integer checkIntervalSeconds = propertyManager.getWriteStandbyLogHealthCheckIntervalSeconds();
            input.setNetTimeoutSeconds(timeoutSeconds);
            input.setHealthCheckIntervalSeconds(checkIntervalSeconds);
        }
        return input;

    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {}

}
