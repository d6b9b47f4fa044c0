/*
 * Assigns each zone in ZONE_NAMES the region and IDC recorded for it. The IDC name is read from
 * the context key "<zone>.idc", its region is looked up through IdcService, and both are applied
 * with alterZone on the cluster.
 */
package com.veldevel.ocp.service.task.business.zone;

import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.core.model.host.Idc;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SetZoneIdcInfoTask implements Subtask {
    private static final String IDC_SUFFIX = ".idc";

    @Override
    public String getName() {
        return "Set zone idc info";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        IdcService idcService = BeanUtils.getBean(IdcService.class);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);

        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);

        List<String> zoneNames = ContextUtils.getContextList(c, ContextKey.ZONE_NAMES);
        // Zones are altered in list order. A failure partway through leaves the earlier zones
        // already altered, and rollback does not undo them.
        for (String zoneName : zoneNames) {
            // The key comes from zoneIdcKey, so an earlier step must have stored the IDC name
            // under that key for every zone.
            String idcName = c.get(zoneIdcKey(zoneName));
            Idc idc = idcService.nullSafeGetIdc(idcName);
            String regionName = idc.getRegionName();
            operator.alterZone(zoneName, regionName, idcName);
            log.info("alter zone, zoneName={}, regionName={}, idcName={}", zoneName, regionName, idcName);
        }

        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

    /**
     * Example: zoneIdcKey("z1") returns "z1.idc".
     */
    public static String zoneIdcKey(String zoneName) {
        return zoneName + IDC_SUFFIX;
    }
}
