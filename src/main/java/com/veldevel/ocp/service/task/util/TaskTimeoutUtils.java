/*
 * Derives timeouts so that an inner RPC or Python call ends a fixed gap of seconds before the
 * surrounding task's timeout, and sets each timeout to at least a minimum.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.BeanUtils;

import org.apache.commons.lang3.Validate;

public class TaskTimeoutUtils {

    private static final int PYTHON_TASK_MIN_TIMEOUT_SECONDS = 20;
    private static final int PYTHON_TASK_TIMEOUT_GAP_SECONDS = 5;
    private static final int RPC_MIN_TIMEOUT_SECONDS = 10;
    private static final int RPC_TIMEOUT_GAP_SECONDS = 5;

    public static int maxRpcTimeoutMillis(int taskTimeoutSeconds) {
        Validate.isTrue(taskTimeoutSeconds >= RPC_MIN_TIMEOUT_SECONDS,
                "timeout must >= %d for rpc", RPC_MIN_TIMEOUT_SECONDS);
        // For example, a 60-second task gives 55000 ms, and anything under 10 seconds is rejected
        // before this step.
        return (taskTimeoutSeconds - RPC_TIMEOUT_GAP_SECONDS) * 1000;
    }

    public static long maxPythonTaskTimeoutMillis(int taskTimeoutSeconds) {
        Validate.isTrue(taskTimeoutSeconds >= PYTHON_TASK_MIN_TIMEOUT_SECONDS,
                "timeout must >= %d for python task", PYTHON_TASK_MIN_TIMEOUT_SECONDS);
        // The 1000L factor makes the product a long. For example, a 20-second task gives 15000 ms.
        return (taskTimeoutSeconds - PYTHON_TASK_TIMEOUT_GAP_SECONDS) * 1000L;
    }

    public static int singleRpcTaskTimeoutSeconds(int originalRpcTimeoutSeconds) {
        // This mirrors maxRpcTimeoutMillis: an RPC timeout of 30 (at or above the minimum) gives a
        // task timeout of 35, and maxRpcTimeoutMillis(35) returns 30000.
        return rpcTimeoutSeconds(originalRpcTimeoutSeconds) + RPC_TIMEOUT_GAP_SECONDS;
    }

    public static int rpcTimeoutSeconds(int originalRpcTimeoutSeconds) {
        PropertyManager propertyManager = BeanUtils.getBean(PropertyManager.class);
        Integer remoteCommandMinTimeout = propertyManager.getRemoteCommandMinTimeout();
        // The requested RPC timeout is raised to the configured remote-command minimum when it is
        // lower.
        return Math.max(originalRpcTimeoutSeconds, remoteCommandMinTimeout);

    }

}
