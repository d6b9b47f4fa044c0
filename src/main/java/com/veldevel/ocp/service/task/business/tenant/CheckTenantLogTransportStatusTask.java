/*
 * Waits until every log stream of a standby tenant reports a normal sync status. run loads the
 * tenant, builds a system-tenant operator for its cluster and polls getLogRestoreStatus through
 * Retry.executeUntilWithLimit. Each poll returns true only when no abnormal stream remains. The
 * cancel flag is shared between the polling thread and cancel(), and setting it makes the next
 * poll throw.
 */
package com.veldevel.ocp.service.task.business.tenant;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Check standby tenant all log stream transform status is normal
 */
@Slf4j
public class CheckTenantLogTransportStatusTask implements Subtask {

    /**
     * An AtomicBoolean, because cancel() may be called from a different thread than the one
     * running the poll loop.
     */
    private final AtomicBoolean cancel = new AtomicBoolean(false);

    @Override
    public String getName() {
        return "Check tenant log transport status ok";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        Long tenantId = ContextUtils.getContextLongValue(ctx, ContextKey.TENANT_ID);
        ObTenantEntity tenant = Beans.tenantDaoManager().nullSafeGetTenant(tenantId);
        TenantOperator tenantOperator = Beans.systemObOperatorFactory().createTenantOperator(tenant.getClusterId());
        // success -> success stops the loop as soon as a poll returns true; 10 and 150 are passed
        // unchanged as Retry's limit arguments.
        Retry.executeUntilWithLimit(() -> {
            if (cancel.get()) {
                throw new RuntimeException("task was cancelled");
            }
            // An empty status list also counts as done, because filtering it leaves the abnormal
            // list empty.
            List<ObLsLogRestoreStatus> statusList = tenantOperator.getLogRestoreStatus(tenant.getObTenantId());
            List<ObLsLogRestoreStatus> abnormalList =
                statusList.stream().filter(s -> !s.getSyncStatus().isNormal()).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(abnormalList)) {
                return true;
            }
            log.warn("There still has log stream transform abnormal:{}", abnormalList);
            return false;

        }, success -> success, 10, 150);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // The task only reads status, so there is nothing to undo.
        return ctx;
    }

    @Override
    public void cancel() {
        cancel.set(true);
    }
}
