/*
 * Builds one cluster binary-upgrade request from values in the task context and hands it to the
 * cluster operation service, which starts a separate task instance. The stages come from the
 * candidate upgrade versions that lie above the current cluster version and no higher than the
 * binary at the current index. Each stage carries a direct-upgrade flag, and the request can also
 * carry a per-zone package OS list. After submission, the context receives the spawned instance
 * id, the binary version as the new cluster version, and the next binary index, for later subtasks
 * to read.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.alibaba.fastjson.TypeReference;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.version.ob.ObVersion;
import com.veldevel.ocp.obops.cluster.ClusterOperationService;
import com.veldevel.ocp.obops.common.model.UpgradeStageVersion;
import com.veldevel.ocp.obops.common.param.ClusterZoneOsListParam;
import com.veldevel.ocp.obops.common.param.UpgradeObClusterBinaryParam;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class SubmitClusterUpgradeTask implements Subtask {

    @Override
    public String getName() {
        return "Submit cluster upgrade task";
    }

    @Override
    public int getDefaultTimeout() {
        return 30 * 60;
    }

    @Override
    public void cancel() {

    }

    /**
     * Looks up the service bean on each call and delegates to it; run records the id of the
     * returned instance.
     */
    public TaskInstance submitUpgradeTask(Long clusterId, UpgradeObClusterBinaryParam param) {
        ClusterOperationService clusterOperationService = BeanUtils.getBean(ClusterOperationService.class);
        return clusterOperationService.upgradeCluster(clusterId, param);
    }

    @Override
    public Context run(Context context) {

        long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String clusterVersionStr = ContextUtils.getContextValue(context, ContextKey.CLUSTER_VERSION);
        List<String> upgradeVersions = ContextUtils.getContextList(context, ContextKey.UPGRADE_VERSIONS);
        List<String> binaryUpgradeVersions = ContextUtils.getContextList(context, ContextKey.BINARY_UPGRADE_VERSIONS);
        List<String> directUpgradeVersions = ContextUtils.getContextList(context, ContextKey.DIRECT_UPGRADE_VERSIONS);
        // The index arrives as a string, so a missing or non-numeric value makes parseInt throw.
        // An index outside binaryUpgradeVersions makes the get further down throw.
        int binaryVersionIdx = Integer.parseInt(ContextUtils.getContextValue(context, ContextKey.BINARY_VERSION_IDX));

        boolean freezeServer = ContextUtils.getContextBooleanValue(context, ContextKey.FREEZE_SERVER);

        // Stays null when no zone OS list is given or it cannot be parsed; buildZoneOsList turns
        // null into an empty list.
        Map<String, String> zone2PackageOs = null;

        String clusterZoneOsListStr = ContextUtils.getContextValue(context, ContextKey.CLUSTER_ZONE_OS_LIST);
        // A parse failure is only logged, so the upgrade is still submitted, just without per-zone
        // package OS entries.
        if (StringUtils.isNotBlank(clusterZoneOsListStr)) {
            try {
                Map<String, Map<String, String>> clusterZoneOsMap =
                        JsonUtils.fromJsonToType(clusterZoneOsListStr, new TypeReference<Map<String, Map<String, String>>>(){}.getType());
                if (clusterZoneOsMap != null) {
                    ClusterZoneOsListParam clusterZoneOsListParam = ClusterZoneOsListParam.fromMap(clusterZoneOsMap);
                    // Only the inner map selected for this cluster id is kept; buildZoneOsList
                    // uses its keys as zones and its values as package OS names.
                    zone2PackageOs = clusterZoneOsListParam.getZoneOsMapByClusterId(clusterId);
                }

            } catch (Exception e) {
                log.warn("Failed to parse clusterZoneOsListStr: {}", clusterZoneOsListStr, e);

            }
        }

        List<UpgradeObClusterBinaryParam.ZonePackageOperatingSystem> zoneOsList = buildZoneOsList(zone2PackageOs);

        // These checks run after the zone list is built. directUpgradeVersions is not checked here
        // because buildUpgradeStageVersion accepts it null or empty.
        Validate.notNull(clusterVersionStr, "clusterVersion is null");
        Validate.notEmpty(upgradeVersions, "upgradeVersions is empty");
        Validate.notEmpty(binaryUpgradeVersions, "binaryUpgradeVersions is empty");
        String modeVal = ContextUtils.getContextValue(context, ContextKey.UPGRADE_MODE);
        // A null or empty mode falls back to the default mode.
        UpgradeMode mode = StringUtils.isEmpty(modeVal) ? UpgradeMode.defaultVal() : UpgradeMode.fromValue(modeVal);

        ObVersion clusterVersion = new ObVersion(clusterVersionStr);
        ObVersion binaryVersion = new ObVersion(binaryUpgradeVersions.get(binaryVersionIdx));
        // Keeps the versions strictly above the current cluster version and up to and including
        // the binary. For example, cluster 4.0, binary 4.2 and versions [4.0, 4.1, 4.2, 4.3] give
        // stages 4.1 and 4.2. Sorting is done on the ObVersion values, after parsing.
        List<UpgradeStageVersion> stagedVersions = upgradeVersions.stream().map(ObVersion::new).sorted(ObVersion::compareTo)
                .filter(t -> t.compareTo(clusterVersion) > 0)
                .filter(t -> t.compareTo(binaryVersion) <= 0)
                .map(t -> buildUpgradeStageVersion(directUpgradeVersions, t))
                .collect(Collectors.toList());
        // When no candidate lies in range, the binary itself becomes the single stage. For
        // example, cluster 4.2, binary 4.2 and versions [4.0, 4.2] filter to nothing, giving one
        // stage 4.2.
        if (CollectionUtils.isEmpty(stagedVersions)) {
            stagedVersions.add(buildUpgradeStageVersion(directUpgradeVersions, binaryVersion));
        }
        List<String> zoneOrder = context.getList(ContextKey.UPGRADE_ZONE_ORDER);
        UpgradeObClusterBinaryParam param = UpgradeObClusterBinaryParam.builder()
                .stageVersions(stagedVersions)
                .upgradeMode(mode)
                .zonePackageOperatingSystemList(zoneOsList)
                .freezeServer(freezeServer)
                .zoneOrder(zoneOrder)
                .build();

        // This subtask does not wait for the spawned instance; it only stores its id under
        // WAIT_TASK_INSTANCE_ID.
        TaskInstance taskInstance = submitUpgradeTask(clusterId, param);
        long taskInstanceId = taskInstance.getId();

        log.info("successfully submit obcluster upgrade task, task instance id: {}", taskInstanceId);
        context.put(ContextKey.WAIT_TASK_INSTANCE_ID, Long.toString(taskInstanceId));
        // The cluster version moves to this binary and the index moves up by one, so a later read
        // of these keys starts from this binary and targets the next one. For example, index 0
        // with binaries [4.1, 4.2] stores cluster version 4.1 and index 1.
        context.put(ContextKey.CLUSTER_VERSION, binaryVersion.getFullVersion());
        context.put(ContextKey.BINARY_VERSION_IDX, String.valueOf(binaryVersionIdx + 1));
        return context;
    }

    /**
     * Matches by the exact full-version string, so directUpgradeVersions entries must use the same
     * format as getFullVersion. With a null or empty list, the flag is left at whatever
     * UpgradeStageVersion holds by default.
     */
    private UpgradeStageVersion buildUpgradeStageVersion(List<String> directUpgradeVersions, ObVersion obVersion) {
        UpgradeStageVersion version = new UpgradeStageVersion();
        version.setObVersion(obVersion.getFullVersion());
        if (CollectionUtils.isNotEmpty(directUpgradeVersions)) {
            version.setDirectUpgrade(directUpgradeVersions.contains(obVersion.getFullVersion()));
        }
        return version;
    }

    /**
     * Emits one entry per zone, in the map's iteration order; null or empty input yields an
     * immutable empty list.
     */
    private List<UpgradeObClusterBinaryParam.ZonePackageOperatingSystem> buildZoneOsList(Map<String, String> zone2PackageOs) {

        if (zone2PackageOs == null || zone2PackageOs.isEmpty()) {
            return Collections.emptyList();
        } else {
            return zone2PackageOs.entrySet().stream()
                    .map(
                            entry -> UpgradeObClusterBinaryParam.ZonePackageOperatingSystem.builder()
                                    .zone(entry.getKey())
                                    .packageOperatingSystem(entry.getValue())
                                    .build()
                    )
                    .collect(Collectors.toList());
        }
    }

    @Override
    public Context rollback(Context context) {
        // The submitted upgrade instance is not cancelled or undone here.
        log.info("need to do nothing when rollback");
        return context;
    }

}
