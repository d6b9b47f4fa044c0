/*
 * Subtask that records an arbitration service's new version and monitor port in the metadb. It
 * loads the entity by id, sets both fields and saves the entity back through the arbitration DAO
 * manager.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.arbitration.helper.ArbitrationVersionUtils;
import com.veldevel.ocp.service.task.util.Beans;

public class UpdateArbitrationServiceInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Update arbitration service info";
    }

    @Override
    public int getDefaultTimeout() {
        return 60 * 20;
    }

    @Override
    public Context run(Context ctx) {
        String targetVersion = ContextUtils.getContextValue(ctx, ContextKey.TARGET_ARBITRATION_VERSION);
        // The id is taken from ARBITRATION_SERVICE_ID or ARBITRATION_SERVICE_IDS.
        Long arbitrationId = ContextUtils.getLongValue(ctx,
                ContextKey.ARBITRATION_SERVICE_ID, ContextKey.ARBITRATION_SERVICE_IDS);
        ArbitrationServiceEntity entity = Beans.arbitrationDaoManager().nullSafeGet(arbitrationId);
        // The port stays null when the target version lacks monitor port support, and that null is
        // then saved, which clears any port the entity had.
        Integer monitorPort = null;
        if (ArbitrationVersionUtils.isMonitorPortSupported(targetVersion)) {
            // The entity's current port is passed along with the context and id, and
            // ArbitrationTaskContextUtils resolves the port from them.
            monitorPort = ArbitrationTaskContextUtils.getMonitorPort(
                    ctx, arbitrationId, entity.getMonitorPort());
        }
        entity.setVersion(targetVersion);
        entity.setMonitorPort(monitorPort);
        Beans.arbitrationDaoManager().save(entity);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {

    }
}
