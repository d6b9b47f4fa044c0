/*
 * Points a standby tenant's log restore source at its primary tenant in network mode. run reads
 * the standby tenant id, the standby creation parameters JSON and a read-only username and
 * password from the task context. It then looks up the primary tenant named in those parameters
 * and reads that primary's access points through the primary's standby accessor. Finally it sends
 * a change-log-restore-source call on the standby tenant's own accessor. The context is returned
 * unchanged, and neither rollback nor cancel does anything.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Change standby tenant's log restore source to network mode
 */
@Slf4j
public class ChangeLogRestoreSourceToNetworkTask implements Subtask {

    @Override
    public String getName() {
        return "Change log restore source to network";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        String paramJson = ContextUtils.getContextValue(ctx, ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON);
        String username = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_USERNAME);
        String password = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_PASSWORD);
        // The primary tenant id is taken from the deserialized creation parameters, not from a
        // separate context key.
        CreateStandbyTenantParam param = JsonUtils.fromJson(paramJson, CreateStandbyTenantParam.class);
        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();
        // get primary tenant access point
        Long primaryTenantId = param.getPrimaryTenantId();
        // The primary entity is used only for its name, which goes into the input as the primary
        // tenant.
        ObTenantEntity primary = Beans.tenantDaoManager().nullSafeGetTenant(primaryTenantId);
        StandbyAccessor primaryAccessor = obAccessorFactory.createObAccessor(primaryTenantId).standby();
        // Access points are read on the primary side and passed unchanged into the input, so the
        // standby connects to exactly what the primary reports.
        List<ObAccessPoint> accessPointList = primaryAccessor.getTenantAccessPoint();
        // change standby tenant log restore source to network
        StandbyAccessor standbyAccessor = obAccessorFactory.createObAccessor(tenantId).standby();
        ChangeLogRestoreSourceInput input = new ChangeLogRestoreSourceInput();
        input.setLogTransportMode(LogTransportMode.NETWORK);
        // The credentials are the read-only account values taken from the context keys above.
        input.setPrimaryUsername(username);
        input.setPrimaryPassword(password);
        input.setPrimaryTenant(primary.getName());
        input.setAccessPointList(accessPointList);
        log.info("Begin to change standby tenant {} log restore source to {}", param.getName(), input);
        standbyAccessor.changeLogRestoreSource(input);
        log.info("Success to change standby tenant {} log restore source to {}", param.getName(), input);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Nothing is undone here, so a later failure leaves the standby's restore source in
        // network mode.
        return ctx;
    }

    @Override
    public void cancel() {
        // not support
    }
}
