package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.obops.tenant.StandbyRecoveryDelayInputBuilder;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * The change of a standby tenant's log restore source that sets its recovery delay, for a tenant
 * named as all management instances know it; here always one of this server's.
 */
@Component
@RequiredArgsConstructor
public class McStandbyRecoveryDelayHelper {

    private final TenantDaoManager tenantDaoManager;
    private final StandbyRecoveryDelayInputBuilder inputBuilder;

    public ChangeLogRestoreSourceInput buildChangeInput(McObTenant standby, Long recoveryDelaySeconds) {
        return inputBuilder.buildChangeInput(tenantDaoManager.nullSafeGetTenant(standby.getTenantId()),
                recoveryDelaySeconds);
    }
}
