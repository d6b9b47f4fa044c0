/*
 * Deletes the arbitration status monitor records of the one cluster given by CLUSTER_ID in the
 * context. The id is wrapped in a one-element list to reuse the repository's bulk delete. Rollback
 * and cancel do nothing, so removed records stay removed.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CleanObArbitrationStatusRecordTask implements Subtask {

    @Override
    public String getName() {
        return "Clean ob arbitration status monitor records";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);

        log.info("Clean cluster {} arbitration status records", clusterId);

        ObServerArbitrationStatusRepository obServerArbitrationStatusRepository = Beans.obServerArbitrationStatusRepository();
        obServerArbitrationStatusRepository.deleteAllByClusterIdIn(Collections.singletonList(clusterId));
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // do nothing
        return ctx;
    }

    @Override
    public void cancel() {
        // do nothing
    }

}
