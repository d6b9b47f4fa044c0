/*
 * Stores and reads monitor-agent CPU and memory quotas in a task Context under keys bound to a
 * host id. On a read, the shared unbound key is used as a fallback.
 */
package com.veldevel.ocp.service.task.util;

import static com.veldevel.ocp.core.task.common.ContextKey.OCP_MONAGENT_CPU_QUOTA;
import static com.veldevel.ocp.core.task.common.ContextKey.OCP_MONAGENT_MEMORY_QUOTA;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

import org.apache.commons.lang3.StringUtils;

public final class MonagentResourceContextUtils {

    private static final String HOST_BOUND_KEY_SEPARATOR = "#";

    private MonagentResourceContextUtils() {}

    public static String getMonagentCpuQuota(Context context, long hostId) {
        return getHostBoundValue(context, OCP_MONAGENT_CPU_QUOTA, hostId);
    }

    public static String getMonagentMemoryQuota(Context context, long hostId) {
        return getHostBoundValue(context, OCP_MONAGENT_MEMORY_QUOTA, hostId);
    }

    public static void putMonagentCpuQuota(Context context, long hostId, String quota) {
        putHostBoundValue(context, OCP_MONAGENT_CPU_QUOTA, hostId, quota);
    }

    public static void putMonagentMemoryQuota(Context context, long hostId, String quota) {
        putHostBoundValue(context, OCP_MONAGENT_MEMORY_QUOTA, hostId, quota);
    }

    public static String getHostBoundContextKey(ContextKey contextKey, long hostId) {
        // The key is the context key's value, then "#", then the host id, so host 12 gives
        // "<value>#12".
        return contextKey.getValue() + HOST_BOUND_KEY_SEPARATOR + hostId;
    }

    private static String getHostBoundValue(Context context, ContextKey contextKey, long hostId) {
        String hostBoundValue = context.get(getHostBoundContextKey(contextKey, hostId));
        // A blank host-bound value falls back to the shared key, which may itself be null.
        if (StringUtils.isNotBlank(hostBoundValue)) {
            return hostBoundValue;
        }
        return context.get(contextKey);

    }

    private static void putHostBoundValue(Context context, ContextKey contextKey, long hostId, String value) {
        // A blank quota is not stored, so an earlier host value or the shared fallback still
        // applies.
        if (StringUtils.isBlank(value)) {
            return;
        }
        context.put(getHostBoundContextKey(contextKey, hostId), value);
    }

}
