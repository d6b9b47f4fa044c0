/*
 * Wires a primary tenant and its standby as each other's synchronous standby destination, or
 * clears that wiring. The standby comes from SYNCHRONOUS_STANDBY_TENANT_ID, and its primary is
 * taken from the entity. MAXIMUM_PERFORMANCE resets the setting on both tenants. Any other mode
 * builds a destination input for each tenant from its access points and the read-only credentials
 * in the context, then hands each tenant the other's input. Only MAXIMUM_AVAILABILITY also adds
 * network timeout and health-check settings from PropertyManager.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ModifySyncStandbyDestInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantProtectionMode;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ModifyTenantSyncDestTask implements Subtask {

    @Override
    public String getName() {
        return "Modify tenant sync dest";
    }

    @Override
    public int getDefaultTimeout() {
        return 10 * 60;
    }

    @Override
    public Context run(Context ctx) {
        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        // Only the standby id is in the context; the primary is reached through
        // standby.getPrimaryTenant().
        Long standbyTenantId = ctx.getLong(ContextKey.SYNCHRONOUS_STANDBY_TENANT_ID);
        TenantProtectionMode protectionMode = TenantProtectionMode
            .fromText(ContextUtils.getContextValue(ctx, ContextKey.TARGET_PROTECTION_MODE));

        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(standbyTenantId);
        ObTenantEntity primary = standby.getPrimaryTenant();
        UserObOperatorFactory obOperatorFactory = Beans.userObOperatorFactory();
        // Two operators are built because the primary and standby may sit on different clusters.
        TenantOperator primaryTenantOperator = obOperatorFactory.createTenantOperator(primary.getClusterId());
        TenantOperator standbyTenantOperator = obOperatorFactory.createTenantOperator(standby.getClusterId());
        // In MAXIMUM_PERFORMANCE the sync destination is only cleared, so no credentials are read
        // and no access points are fetched.
        if (TenantProtectionMode.MAXIMUM_PERFORMANCE.equals(protectionMode)) {
            log.info("Reset tenants {}、{} to empty", primary.getName(), standby.getName());
            // The primary is reset first; if the standby reset then fails, the primary stays
            // reset, and rollback is prohibited.
            primaryTenantOperator.resetSyncStandbyDest(primary.getName());
            standbyTenantOperator.resetSyncStandbyDest(standby.getName());
            return ctx;
        }

        // One pair of read-only credentials is placed in both inputs.
        String username = ctx.get(ContextKey.STANDBY_TENANT_READONLY_USERNAME);
        String password = ctx.get(ContextKey.STANDBY_TENANT_READONLY_PASSWORD);
        // The inputs cross over: the one built from the standby goes to the primary, and the one
        // built from the primary goes to the standby.
        ModifySyncStandbyDestInput standbyDestInput = buildTenantSyncDestParam(standby, username, password,
            protectionMode);
        ModifySyncStandbyDestInput primaryDestInput = buildTenantSyncDestParam(primary, username, password,
            protectionMode);
        // The primary is changed before the standby, so a failure on the standby call leaves only
        // the primary pointing at its peer.
        primaryTenantOperator.modifySyncStandbyDest(primary.getName(), standbyDestInput);
        // The input holds a password, and it passes through LogMaskUtils.mask before it is logged.
        log.info("Modify primary tenant sync standby dest to {} success", LogMaskUtils.mask(standbyDestInput.toString()));
        standbyTenantOperator.modifySyncStandbyDest(standby.getName(), primaryDestInput);
        log.info("Modify standby tenant sync standby dest to {} success", LogMaskUtils.mask(primaryDestInput.toString()));
        return ctx;
    }

    /**
     * Describes one tenant as a sync destination: its name, the access points from its standby
     * accessor, and the given credentials. For MAXIMUM_AVAILABILITY it also sets the
     * write-standby-log timeout and health-check interval.
     */
    private ModifySyncStandbyDestInput buildTenantSyncDestParam(ObTenantEntity tenant, String username,
        String password, TenantProtectionMode mode) {
        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();
        StandbyAccessor standbyAccessor = obAccessorFactory.createStandbyAccessor(tenant.getId());
        List<ObAccessPoint> tenantAccessPoint = standbyAccessor.getTenantAccessPoint();
        ModifySyncStandbyDestInput input = new ModifySyncStandbyDestInput();
        input.setTenant(tenant.getName());
        input.setAccessPointList(tenantAccessPoint);
        input.setUsername(username);
        input.setPassword(password);
        // Any mode other than MAXIMUM_AVAILABILITY leaves the timeout and interval fields unset on
        // the input.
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
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}

    @Override
    public boolean prohibitRollback() {
        return true;
    }
}
