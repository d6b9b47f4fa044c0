/*
 * Sets the status of the log service cluster named in the context to DEPRECATED in the metadata
 * store. If the context has no cluster id, the step does nothing. rollback leaves the status
 * unchanged, and prohibitRollback reports rollback as prohibited.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.logservice.enums.LogServiceClusterStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

/**
 * Task to mark logservice cluster as DEPRECATED after unbinding
 */
@Slf4j
public class MarkLogserviceClusterDeprecatedTask implements Subtask {

    @Override
    public String getName() {
        return "Mark logservice cluster deprecated";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        // A missing LOG_SERVICE_CLUSTER_ID is checked as null just below and treated as nothing to
        // mark, rather than as an error.
        Long logServiceClusterId = ContextUtils.getContextLongValueDefaultNull(ctx, ContextKey.LOG_SERVICE_CLUSTER_ID);
        if (logServiceClusterId == null) {
            log.info("No logservice cluster id in context, skip marking deprecated");
            return ctx;
        }

        Beans.logServiceDaoManager()
                .updateLogServiceClusterStatus(logServiceClusterId, LogServiceClusterStatus.DEPRECATED);

        log.info("Marked logservice cluster {} as deprecated after unbinding", logServiceClusterId);
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // No rollback needed
        return ctx;
    }

    /**
     * Returns true, which matches a rollback that does not restore the earlier cluster status.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {
    }

}
