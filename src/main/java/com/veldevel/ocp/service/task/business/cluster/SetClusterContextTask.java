/*
 * Picks the next cluster from the context's CLUSTER_IDS list and fills the shared context with
 * that cluster's details for later subtasks. getOperatingClusterIdStr advances CLUSTER_ID through
 * the list, so running this task again moves on to the following cluster. run then loads the
 * cluster entity and writes its ob cluster id, server and host ids, service name, upgrade RPM
 * settings, attributes and library path into the context. It also copies in zone names read from a
 * per-cluster key built by zoneNamesKey. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.alibaba.fastjson.TypeReference;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obops.common.param.ClusterZoneOsListParam;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.service.helper.JvmEnvServiceHelper;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class SetClusterContextTask implements Subtask {

    /**
     * These suffixes are appended to "<obClusterId>.<clusterName>" to form per-cluster context
     * keys. run reads only the zone-names key.
     */
    private static final String ZONE_NAMES_SUFFIX = ".zone_names";
    private static final String HOST_IDS_SUFFIX = ".host_ids";
    private static final String SERVER_IDS_SUFFIX = ".server_ids";

    @Override
    public String getName() {
        return "Set cluster context";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
    }

    /**
     * Returns the id that follows the current CLUSTER_ID in CLUSTER_IDS, wrapping to the first
     * after the last, or the first id when CLUSTER_ID is blank. Example: with list [7, 9, 12] and
     * current "9", the match leaves index at 2, so get(2 % 3) gives "12"; for "12", index 3 gives
     * get(0) = "7". A current id that is not in the list is returned unchanged. An empty list with
     * a blank current id makes get(0) throw.
     */
    public String getOperatingClusterIdStr(Context context) {
        String operatingClusterId = ContextUtils.getContextValue(context, ContextKey.CLUSTER_ID);
        List<String> clusterIds = ContextUtils.getContextList(context, ContextKey.CLUSTER_IDS);
        if (!StringUtils.isBlank(operatingClusterId)) {
            int index = 0;
            for (String cid : clusterIds) {
                // Incrementing before the comparison leaves index one past the match, which is the
                // position of the next element.
                index++;
                if (cid.equals(operatingClusterId)) {
                    // move on to the next cluster in the list, wrapping around at the end
                    operatingClusterId = clusterIds.get(index % clusterIds.size());
                    break;
                }
            }
        } else {
            operatingClusterId = clusterIds.get(0);
        }
        return operatingClusterId;
    }

    @Override
    public Context run(Context context) {
        // Writing the chosen id back to CLUSTER_ID advances the cursor that the next run of this
        // task starts from.
        String operatingClusterId = getOperatingClusterIdStr(context);
        context.put(ContextKey.CLUSTER_ID, operatingClusterId);

        // Long.valueOf throws NumberFormatException if the chosen id is not numeric.
        Long clusterId = Long.valueOf(operatingClusterId);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        context.put(ContextKey.OB_CLUSTER_ID, clusterEntity.getObClusterId());
        // Zone names are not computed here. They are read from the context entry under
        // "<obClusterId>.<name>.zone_names", for example "3.c1.zone_names".
        List<String> zoneNames = context.getList(
                zoneNamesKey(clusterEntity.getObClusterId(), clusterEntity.getName()));
        // Server and host ids come from the entity's server list, one string per server in list
        // order, so the two lists line up index by index.
        List<String> serverIds = clusterEntity.getServers().stream().map(ObServerEntity::getId)
                .map(String::valueOf).collect(Collectors.toList());
        List<String> hostIds = clusterEntity.getServers().stream().map(ObServerEntity::getHostId)
                .map(String::valueOf).collect(Collectors.toList());
        context.putList(ContextKey.ZONE_NAMES, zoneNames);
        context.putList(ContextKey.SERVER_IDS, serverIds);
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.put(ContextKey.SERVICE_NAME, ClusterOperationUtils.buildHostServiceName(clusterEntity));

        String targetVersion = ContextUtils.getContextValue(context, ContextKey.TARGET_VERSION);
        UserObOperatorFactory userObOperatorFactory = BeanUtils.getBean(UserObOperatorFactory.class);
        ClusterOperator operator = userObOperatorFactory.createClusterOperator(clusterId);
        String editionName = ClusterOperationUtils.getObEditionName(clusterEntity, operator);

        // zone2OsList stays null when CLUSTER_ZONE_OS_LIST is blank or cannot be parsed, and it is
        // passed to setUpgradeRpmContext as is.
        Map<String, String> zone2OsList = null;
        String clusterZoneOsListStr = ContextUtils.getContextValue(context, ContextKey.CLUSTER_ZONE_OS_LIST);
        if (StringUtils.isNotBlank(clusterZoneOsListStr)) {
            try {
                // The JSON is a map of maps. ClusterZoneOsListParam wraps it, and the zone-to-OS
                // map for this cluster id is taken from it.
                Map<String, Map<String, String>> clusterZoneOsMap = JsonUtils.fromJsonToType(clusterZoneOsListStr,
                        new TypeReference<Map<String, Map<String, String>>>() {}.getType());
                if (clusterZoneOsMap != null) {
                    ClusterZoneOsListParam clusterZoneOsListParam = ClusterZoneOsListParam.fromMap(clusterZoneOsMap);
                    zone2OsList = clusterZoneOsListParam.getZoneOsMapByClusterId(clusterId);
                }
            } catch (Exception e) {
                log.warn("Failed to parse clusterZoneOsListStr: {}", clusterZoneOsListStr, e);
            }
        }
        ClusterOperationUtils.setUpgradeRpmContext(targetVersion, clusterEntity, editionName, context, zone2OsList);

        ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson());

        JvmEnvServiceHelper.setLdLibraryPathContext(context, clusterEntity.getObVersion(), clusterId);

        // ZONE_NAME is removed so that a single-zone value set by an earlier step is not carried
        // into steps for the newly chosen cluster.
        context.remove(ContextKey.ZONE_NAME);
        log.info("set cluster context, clusterId={}, zoneNames={}", operatingClusterId, zoneNames);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("do nothing when rollback");
        return context;
    }

    /**
     * With obClusterId 3 and name "c1" this gives "3.c1.zone_names". A null obClusterId becomes
     * "null" through string concatenation.
     */
    public static String zoneNamesKey(Long obClusterId, String clusterName) {
        return obClusterId + "." + clusterName + ZONE_NAMES_SUFFIX;
    }

    public static String serverIdsKey(Long obClusterId, String clusterName) {
        return obClusterId + "." + clusterName + SERVER_IDS_SUFFIX;
    }

    public static String hostIdsKey(Long obClusterId, String clusterName) {
        return obClusterId + "." + clusterName + HOST_IDS_SUFFIX;
    }
}
