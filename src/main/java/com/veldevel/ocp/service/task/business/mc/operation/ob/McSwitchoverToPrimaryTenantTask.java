/*
 * Switches the standby tenant named by the multi-cluster key in the context over to primary
 * through an OB accessor for that tenant, first verifying that the switchover is allowed.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.McObTenantAccessorFactory;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McSwitchoverToPrimaryTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Switchover standby tenant to primary";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        String mcTenantKeyJson = ContextUtils.getContextValue(ctx, ContextKey.STANDBY_TENANT_MC_TENANT_KEY);
        McTenantKey mcTenantKey = JsonUtils.fromJson(mcTenantKeyJson, McTenantKey.class);
        log.info("Begin to switchover tenant {} to primary", mcTenantKey);
        McObTenantAccessorFactory obAccessorFactory = BeanUtils.getBean(McObTenantAccessorFactory.class);
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(mcTenantKey.getOcpClusterId(),
                mcTenantKey.getTenantId());
        // Verification comes first, so any exception it raises stops the task before the
        // switchover is issued.
        obAccessor.standby().verifySwitchoverToPrimary();
        obAccessor.standby().switchoverToPrimary();
        log.info("Success to switchover tenant {} to primary", mcTenantKey);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
        // no impl
    }

    /**
     * Returning true marks this subtask's rollback as prohibited; rollback itself returns the
     * context unchanged.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }

}
