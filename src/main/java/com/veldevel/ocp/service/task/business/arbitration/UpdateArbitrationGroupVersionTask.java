/*
 * Subtask that writes a target version onto an arbitration service group. It reads the group id
 * and TARGET_ARBITRATION_VERSION from the context and passes both to the group repository.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UpdateArbitrationGroupVersionTask implements Subtask {

    @Override
    public String getName() {
        return "Update arbitration group version";
    }

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public Context run(Context ctx) {
        Long arbGroupId = ContextUtils.getContextLongValue(ctx, ContextKey.ARBITRATION_SERVICE_GROUP_ID);
        String targetVersion = ContextUtils.getContextValue(ctx, ContextKey.TARGET_ARBITRATION_VERSION);
        log.info("Update arbitration group {} version to {}", arbGroupId, targetVersion);
        ArbitrationServiceGroupRepository arbitrationServiceGroupRepository =
                Beans.arbitrationServiceGroupRepository();
        // The version string is stored exactly as read from the context, with no format check
        // here.
        arbitrationServiceGroupRepository.updateArbitrationGroupVersion(arbGroupId, targetVersion);
        return ctx;
    }


    /**
     * The context is returned unchanged, so the group keeps the version written by run. Unlike the
     * uninstall and info tasks, this class does not override prohibitRollback.
     */
    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }

}
