/*
 * Chooses the OB rpm per zone for clusters whose zones need different packages, overriding the rpm
 * name lookup in InstallObRpmTask.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Map;

public class InstallMixArchObRpmTask extends InstallObRpmTask {
    @Override
    public String getRpmName(Context context) {
        long hostId = ContextUtils.getHostId(context);

        String rpmNamesJson = ContextUtils.getContextValue(context, ContextKey.MIX_RPM_NAMES);
        Map<String, String> zone2RpmNames = MapUtils.toMap(rpmNamesJson, String.class, String.class);
        // The JSON must parse to a map; a null result is rejected with an illegal-argument error
        // naming the key.
        ExceptionUtils.require(zone2RpmNames != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "MIX_RPM_NAMES");
        ObServerEntity serverEntity = Beans.clusterDaoManager().nullSafeGetServerByHostId(hostId);
        // A zone missing from the map yields null as the rpm name.
        return zone2RpmNames.get(serverEntity.getZone().getName());
    }
}
