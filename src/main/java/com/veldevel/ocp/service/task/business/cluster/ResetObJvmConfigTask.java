/*
 * Resets the external-table (JVM environment) parameters of one cluster through a cluster-bound
 * ParameterOperator, and can undo the change. run first stores the current values in the task
 * context and only then applies the reset. rollback reads those stored values back from the
 * context and restores them. The order matters: a rollback after a run that never saved would have
 * nothing to restore.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.service.task.business.cluster.helper.JvmEnvServiceTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class ResetObJvmConfigTask implements Subtask {

    @Override
    public String getName() {
        return "Reset JVM environment dependency service parameters";
    }

    @Override
    public int getDefaultTimeout() {
        // Thirty minutes, in seconds.
        return 30 * 60;
    }

    @Override
    public Context run(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        // Both run and rollback stop with a NullPointerException carrying this message when
        // CLUSTER_ID is absent.
        Validate.notNull(clusterId, "cluster id is null");

        log.info("Start resetting external table environment, cluster: {}", clusterId);

        // The operator is created per call and is bound to this cluster id.
        ParameterOperator parameterOperator = Beans.userObOperatorFactory().createParameterOperator(clusterId);

        // Save original parameters so that rollback can restore them
        JvmEnvServiceTaskHelper.saveOriginalParametersToContext(context, parameterOperator);

        // Reset external table parameters
        JvmEnvServiceTaskHelper.resetExternalTableParameters(parameterOperator);

        log.info("Successfully reset external table environment for cluster: {}", clusterId);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        Validate.notNull(clusterId, "cluster id is null");

        log.info("Start rolling back external table environment parameters, cluster: {}", clusterId);

        // Any failure while restoring is logged and rethrown, so the rollback is reported as failed.
        try {
            // Creating the operator is inside the try, so failures there go through the same
            // logging and wrapping as failures during the restore itself.
            ParameterOperator parameterOperator = Beans.userObOperatorFactory().createParameterOperator(clusterId);
            JvmEnvServiceTaskHelper.restoreOriginalParameters(context, parameterOperator);
            log.info("Successfully rolled back external table environment parameters for cluster: {}", clusterId);
        } catch (Exception e) {
            log.error("Failed to rollback external table environment parameters for cluster: {}", clusterId, e);
            // The original exception is kept as the cause, and the message carries the cluster id.
            throw new IllegalStateException(
                    "Failed to rollback external table environment parameters for cluster: " + clusterId, e);
        }

        return context;
    }

    @Override
    public void cancel() {
    }
}
