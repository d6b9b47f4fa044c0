/*
 * Changes how long a standby tenant delays applying restored logs. The delay and tenant id come
 * from the context. A builder turns the tenant entity and delay into a change input, which the
 * tenant's standby accessor then applies. Rollback returns the context without restoring the
 * previous delay.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.internal.util.LogMaskUtils;
import com.veldevel.ocp.obops.tenant.StandbyRecoveryDelayInputBuilder;
import com.veldevel.ocp.obsdk.accessor.StandbyAccessor;
import com.veldevel.ocp.obsdk.accessor.standby.model.ChangeLogRestoreSourceInput;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ModifyStandbyRecoveryDelayTask implements Subtask {

    @Override
    public String getName() {
        return "Modify standby recovery delay";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        // RECOVERY_DELAY_SECONDS is passed to the builder as given, in seconds.
        Long recoveryDelaySeconds = ContextUtils.getContextLongValue(ctx, ContextKey.RECOVERY_DELAY_SECONDS);
        ObTenantEntity standby = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        StandbyRecoveryDelayInputBuilder inputBuilder = BeanUtils.getBean(StandbyRecoveryDelayInputBuilder.class);
        // The input is built before the accessor is created, so a failure while building it leaves
        // the tenant untouched.
        ChangeLogRestoreSourceInput input = inputBuilder.buildChangeInput(standby, recoveryDelaySeconds);
        log.info("Begin to change tenant {} recovery delay to {} seconds", standby.getName(), recoveryDelaySeconds);
        ObAccessorFactory obAccessorFactory = Beans.obAccessorFactory();
        // The accessor is created from the tenant id, not the cluster id, so it targets this
        // standby tenant.
        StandbyAccessor standbyAccessor = obAccessorFactory.createStandbyAccessor(tenantId);
        standbyAccessor.changeLogRestoreSource(input);

        // The input is passed through LogMaskUtils.mask before it is logged, rather than logging
        // its raw toString.
        log.info("Success to change tenant {} recovery delay to {}", standby.getName(), LogMaskUtils.mask(input.toString()));
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
