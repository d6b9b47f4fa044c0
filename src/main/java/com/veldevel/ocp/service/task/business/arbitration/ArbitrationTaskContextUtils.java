/*
 * Resolves an arbitration service's monitor port for tasks in this package. A single
 * ARBITRATION_MONITOR_PORT value in the context wins. Otherwise the entry for arbitrationId is
 * taken from the ARBITRATION_MONITOR_PORT_MAP string. The persisted port is used when the map is
 * absent, fails to parse to a map, or lacks the id.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;

import java.util.Map;

final class ArbitrationTaskContextUtils {

    private ArbitrationTaskContextUtils() {}

    static Integer getMonitorPort(Context context, Long arbitrationId, Integer persistedMonitorPort) {
        String monitorPort = context.get(ContextKey.ARBITRATION_MONITOR_PORT);
        if (StringUtils.isNotEmpty(monitorPort)) {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException; there is no
            // fallback for it.
            return Integer.valueOf(monitorPort);
        }
        String monitorPortMap = context.get(ContextKey.ARBITRATION_MONITOR_PORT_MAP);
        if (StringUtils.isEmpty(monitorPortMap)) {
            return persistedMonitorPort;
        } else {
            Map<Long, Integer> ports = MapUtils.toMap(monitorPortMap, Long.class, Integer.class);
            return ports == null ? persistedMonitorPort : ports.getOrDefault(arbitrationId, persistedMonitorPort);
        }
    }


}
