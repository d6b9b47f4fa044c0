/*
 * Pauses a tenant's compaction flow by issuing a freeze for the source tenant and then sleeping
 * for a configurable delay. The tenant is looked up from SOURCE_TENANT_ID, but the operator is
 * built from CLUSTER_ID, so both keys must be in the context. The delay is read from a property on
 * each run and falls back to a fixed default.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.math.NumberUtils;

@Slf4j
public class FreezeTenantTask implements Subtask {

    /**
     * Property holding the wait, in seconds, after the freeze; it is read through PropertyService
     * on each run, so changes apply to the next run.
     */
    private static final String FREEZE_DELAY_CONFIG_KEY = "ocp.task.freeze.tenant.delay.seconds";
    private static final int DEFAULT_FREEZE_DELAY_SECONDS = 30;

    @Override
    public String getName() {
        return "Freeze tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public Context run(Context ctx) {
        Long sourceTenantId = ContextUtils.getContextLongValue(ctx, ContextKey.SOURCE_TENANT_ID);
        ObTenantEntity sourceTenant = Beans.tenantDaoManager().nullSafeGetTenant(sourceTenantId);
        String sourceTenantName = sourceTenant.getName();

        log.info("Begin to freeze tenant: {}", sourceTenantName);
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        ObOperator obOperator = Beans.userObOperatorFactory().createObOperator(clusterId);
        obOperator.compaction().freezeTenant(sourceTenantName);

        PropertyService propertyService = Beans.propertyService();
        String delayValue = propertyService.getProperty(FREEZE_DELAY_CONFIG_KEY);
        // NumberUtils.toInt returns the default when the property is null or not an integer, so a
        // missing value or "abc" gives 30, while "10" gives 10.
        int delaySeconds = NumberUtils.toInt(delayValue, DEFAULT_FREEZE_DELAY_SECONDS);
        log.info("Start to sleep {} seconds after freeze tenant: {}", delaySeconds, sourceTenantName);
        try {
            // The cast to long comes before the multiply, so a large setting such as 3,000,000
            // seconds becomes 3,000,000,000 ms instead of overflowing int; a negative setting
            // makes Thread.sleep throw IllegalArgumentException.
            Thread.sleep(((long) delaySeconds) * 1000L);
            log.info("Finished sleeping {} seconds after freeze tenant: {}", delaySeconds, sourceTenantName);
        } catch (InterruptedException e) {
            // An interrupted sleep does not fail the task; it still logs success and returns the
            // context, with the interrupt kept on the thread.
            log.warn("Sleep interrupted after freeze tenant: {}", sourceTenantName, e);
            Thread.currentThread().interrupt();
        }

        log.info("Successfully freeze tenant: {}", sourceTenantName);
        return ctx;
    }

    /**
     * Nothing is undone here; the freeze already issued stays in effect.
     */
    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}
}
