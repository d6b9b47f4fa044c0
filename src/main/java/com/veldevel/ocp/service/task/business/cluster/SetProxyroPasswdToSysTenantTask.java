/*
 * Writes the proxyro password from the task context into the cluster's ops config, using an
 * operator built for the cluster id. Before writing, run reads the current password from the
 * cluster and stores it under OLD_PROXYRO_PASSWORD. Rollback reads that key back: if the value is
 * null it deletes the proxyro password config, otherwise it writes the old password again. The run
 * and rollback steps share state only through that context entry.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.OpsConfigOperator;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetProxyroPasswdToSysTenantTask implements Subtask {

    @Override
    public String getName() {
        return "Set proxyro password to sys tenant";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public int getRetryCount() {
        return 3;
    }

    @Override
    public Context run(Context ctx) {
        String proxyroPasswd = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYRO_PASSWORD);
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);

        log.info("Set proxyro password to sys tenant");
        ObOperator obOperator = Beans.userObOperatorFactory().createObOperator(clusterId);
        OpsConfigOperator opsConfigOperator = obOperator.ocpConfig();
        // The old value is read before setProxyroPasswd so that rollback has the previous
        // password. The log records only whether it is null, never the value itself.
        final String oldPassword = opsConfigOperator.getProxyroPasswd();
        ctx.put(ContextKey.OLD_PROXYRO_PASSWORD, oldPassword);
        log.info("Record old proxyro password to context, password null: {}", oldPassword == null);

        opsConfigOperator.setProxyroPasswd(proxyroPasswd);
        log.info("Set proxyro password to sys tenant success");
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // Any failure while rolling back is logged as a warning and swallowed, so rollback still
        // returns the context instead of throwing.
        try {
            Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
            log.info("Set proxyro password to sys tenant");
            ObOperator obOperator = Beans.userObOperatorFactory().createObOperator(clusterId);
            final String oldPassword = ContextUtils.getContextValue(ctx, ContextKey.OLD_PROXYRO_PASSWORD);
            OpsConfigOperator opsConfigOperator = obOperator.ocpConfig();
            if (oldPassword == null) {
                log.info("Old proxyro password not exists, delete proxyro password config");
                opsConfigOperator.deleteProxyroPasswd();
            } else {
                log.info("Old proxyro password is exists, rollback to old password");
                opsConfigOperator.setProxyroPasswd(oldPassword);
            }
        } catch (Exception ex) {
            log.warn("Failed to rollback", ex);
        }
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
