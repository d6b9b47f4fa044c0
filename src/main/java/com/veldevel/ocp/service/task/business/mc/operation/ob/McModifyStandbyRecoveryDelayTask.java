/*
 * Changes the recovery delay of a standby tenant that lives on the current OCP cluster. run reads
 * the tenant ID and the delay in seconds from the context, fetches the tenant record from the
 * leader's tenant operation manager, lets McStandbyRecoveryDelayHelper turn the record and the
 * delay into a change-log-restore-source input, and applies it through a standby accessor opened
 * on that tenant. rollback leaves the context unchanged and undoes nothing.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.ha.mc.McObTenantAccessorFactory;
import com.veldevel.ocp.ha.mc.McStandbyRecoveryDelayHelper;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McModifyStandbyRecoveryDelayTask implements Subtask {

    @Override
    public String getName() {
        return "Modify standby recovery delay";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        Long tenantId = ContextUtils.getContextLongValue(context, ContextKey.TENANT_ID);
        Long recoveryDelaySeconds = ContextUtils.getContextLongValue(context, ContextKey.RECOVERY_DELAY_SECONDS);
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        McObTenantOperationManager tenantOperationManager = OcpMultiClusterOperationManagers
                .getLeaderMcObTenantOperationManager();
        // The lookup always uses the current OCP cluster ID, so the tenant ID in the context must
        // belong to a tenant on this OCP cluster.
        McObTenant standby = tenantOperationManager.getMcObTenant(ocpClusterManager.getCurrentOcpClusterId(), tenantId);
        McStandbyRecoveryDelayHelper helper = BeanUtils.getBean(McStandbyRecoveryDelayHelper.class);
        ChangeLogRestoreSourceInput input = helper.buildChangeInput(standby, recoveryDelaySeconds);
        log.info("Begin to change tenant {} recovery delay to {} seconds", standby.getTenantName(),
                recoveryDelaySeconds);
        McObTenantAccessorFactory obAccessorFactory = BeanUtils.getBean(McObTenantAccessorFactory.class);
        // The accessor is opened with the OCP cluster ID and tenant ID stored on the tenant record
        // rather than the raw context values.
        StandbyAccessor standbyAccessor = obAccessorFactory
                .createObAccessor(standby.getOcpClusterId(), standby.getTenantId())
                .standby();
        standbyAccessor.changeLogRestoreSource(input);
        // The input is passed through LogMaskUtils before logging instead of being printed as is.
        log.info("Success to change tenant {} recovery delay to {}", standby.getTenantName(),
                LogMaskUtils.mask(input.toString()));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {}

}
