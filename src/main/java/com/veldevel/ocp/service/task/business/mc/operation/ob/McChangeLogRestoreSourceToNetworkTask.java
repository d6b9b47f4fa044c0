/*
 * Points a standby tenant's log restore source at its primary tenant over the network. run reads
 * the creation parameters, read-only credentials and standby tenant id from the context. It looks
 * up the primary tenant through the leader multi-cluster manager and collects the primary's access
 * points through a multi-cluster accessor. It then applies a NETWORK-mode change through an
 * accessor for the standby tenant. rollback leaves the change in place.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.McObTenantAccessorFactory;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObAccessPoint;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McChangeLogRestoreSourceToNetworkTask implements Subtask {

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
        String paramJson = ContextUtils.getContextValue(ctx, ContextKey.CREATE_STANDBY_TENANT_PARAM_JSON);
        // The read-only username and password are copied unchanged into the input as the primary
        // credentials.
        String username = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_USERNAME);
        String password = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_READONLY_PASSWORD);
        // The parameter JSON supplies the standby name used in the log lines, plus the primary OCP
        // cluster id and primary tenant id that locate the primary.
        CreateStandbyTenantParam param =
                JsonUtils.fromJson(paramJson, CreateStandbyTenantParam.class);
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);

        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObTenantOperationManager();
        // Because the primary is keyed by its own OCP cluster id, it may be managed by a different
        // OCP cluster than the standby.
        McObTenant primary = mcObTenantOperationManager.getMcObTenant(param.getPrimaryOcpClusterId(),
                param.getPrimaryTenantId());

        McObTenantAccessorFactory obTenantAccessorFactory = BeanUtils.getBean(McObTenantAccessorFactory.class);
        // The primary accessor comes from McObTenantAccessorFactory keyed by cluster name and
        // tenant id. The standby accessor below comes from the local ObAccessorFactory, keyed only
        // by tenant id.
        StandbyAccessor primaryAccessor = obTenantAccessorFactory.createObAccessor(primary.getClusterName(),
                primary.getTenantId()).standby();
        // These access points are passed on unchanged as the primary addresses in the restore
        // source input.
        List<ObAccessPoint> accessPointList = primaryAccessor.getTenantAccessPoint();

        StandbyAccessor standbyAccessor = obAccessorFactory.createObAccessor(tenantId).standby();
        ChangeLogRestoreSourceInput input = new ChangeLogRestoreSourceInput();
        input.setLogTransportMode(LogTransportMode.NETWORK);
        input.setPrimaryUsername(username);
        input.setPrimaryPassword(password);
        input.setPrimaryTenant(primary.getTenantName());
        input.setAccessPointList(accessPointList);

        log.info("Begin to change standby tenant {} log restore source to {}", param.getName(), input);
        standbyAccessor.changeLogRestoreSource(input);
        log.info("Success to change standby tenant {} log restore source to {}", param.getName(), input);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Nothing is undone, so a failure after changeLogRestoreSource leaves the standby on the
        // network source.
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
