/*
 * Prepares directories for an arbitration install. It loads the service entity named by
 * ARBITRATION_SERVICE_ID, then asks clusterHostOperationService to create them on the entity's
 * host. The install path, run path and run user come from the entity, and the clog path comes from
 * ARBITRATION_CLOG_PATH. Rollback and cancel do nothing, so directories made here remain after a
 * rollback.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MakeDirForArbitrationTask implements Subtask {

    @Override
    public String getName() {
        return "Make dir for arbitration";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        Long arbitrationId = ContextUtils.getContextLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID);
        // Unlike the other paths, the clog path is taken from the context rather than from the
        // stored entity.
        String clogPath = ContextUtils.getContextValue(ctx, ContextKey.ARBITRATION_CLOG_PATH);

        log.info("Begin make dir for install arbitration:{}", arbitrationId);

        ArbitrationServiceEntity entity = Beans.arbitrationDaoManager().nullSafeGet(arbitrationId);

        Beans.clusterHostOperationService().arbitrationInstallPrepareDirectories(entity.getHost().getId(),
                entity.getInstallPath(),
                entity.getRunPath(),
                entity.getRunUser(),
                clogPath);

        log.info("Success make dir for install arbitration:{}", arbitrationId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
        // do nothing
    }
}
