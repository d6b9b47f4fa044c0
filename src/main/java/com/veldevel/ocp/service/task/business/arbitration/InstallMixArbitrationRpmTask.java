/*
 * Install variant that picks the package name per service. MIX_RPM_NAMES holds a map string,
 * parsed by MapUtils.toMap into service id → package name. getRpmName returns the entry for the
 * current service id, or null from Map.get when that id has no entry.
 */
package com.veldevel.ocp.service.task.business.arbitration;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.Map;

public class InstallMixArbitrationRpmTask extends InstallArbitrationRpmTask {
    @Override
    public String getRpmName(Context ctx) {
        Long arbitrationId = ContextUtils.getLongValue(ctx, ContextKey.ARBITRATION_SERVICE_ID,
                ContextKey.ARBITRATION_SERVICE_IDS);
        String jsonStr = ContextUtils.getContextValue(ctx, ContextKey.MIX_RPM_NAMES);
        Map<Long, String> arbRpmMap = MapUtils.toMap(jsonStr, Long.class, String.class);
        return arbRpmMap.get(arbitrationId);
    }
}
