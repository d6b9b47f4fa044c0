/*
 * Builds task templates for cluster operations and submits each through the task manager, together
 * with a Context whose keys the tasks read. addArbitrationAsync puts the cluster and arbitration
 * service ids into the context and chains an arbitration step, with a tenant step when requested.
 * getAllObRpms filters stored package records in memory. upgradeCluster puts the given cluster
 * first and its same-name standby clusters after it, in one list. From that list it derives
 * several id orders and version lists into the context, then chains checks, scripts, one zone
 * upgrade per cluster, and the closing steps.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.SplitMethod;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.core.util.rpm.RpmUtils;
import com.veldevel.ocp.obops.common.model.UpgradeStageVersion;
import com.veldevel.ocp.service.helper.MultiZoneOperationHelper;
import com.veldevel.ocp.service.task.business.cluster.BatchUpdateObClusterStatusTask;
import com.veldevel.ocp.service.task.business.cluster.BeginUpgradeTask;
import com.veldevel.ocp.service.task.business.cluster.CleanUpgradeFilesTask;
import com.veldevel.ocp.service.task.business.cluster.EndUpgradeTask;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradeCheckerScriptTask;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradePostCheckerScriptTask;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradePostScriptTask;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradePreScriptTask;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradeRollingPostScriptTask;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradeRollingPreScriptTask;
import com.veldevel.ocp.service.task.business.cluster.PreUpgradeCheckTask;
import com.veldevel.ocp.service.task.business.cluster.PrepareUpgradeClusterTask;
import com.veldevel.ocp.service.task.business.cluster.RecordObParameterTask;
import com.veldevel.ocp.service.task.business.cluster.RecoverObParameterTask;
import com.veldevel.ocp.service.task.business.cluster.RootInspectTask;
import com.veldevel.ocp.service.task.business.cluster.SetClusterContextTask;
import com.veldevel.ocp.service.task.business.cluster.SetMinObServerVersionTask;
import com.veldevel.ocp.service.task.business.cluster.SyncClusterInfoTask;
import com.veldevel.ocp.service.task.business.cluster.UpgradeVirtualSchemaTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Operations on managed clusters that are run as tasks.
 */
@Service
public class ClusterOperationService {

    /**
     * Shared by both submitting methods; each hands it a finished template plus its own context
     * and returns the TaskInstance it gives back.
     */
    @org.springframework.beans.factory.annotation.Autowired
    private com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager taskInstanceManager;

    /**
     * Submits adding the arbitration service to the cluster (and, when asked, enabling it for the
     * cluster's tenants) as a task.
     */
    public com.veldevel.ocp.core.task.engine.model.TaskInstance addArbitrationAsync(Long clusterId,
            com.veldevel.ocp.obops.cluster.param.AddArbitrationParam param) {
        // A fresh context per call, so concurrent submissions never share keys.
        com.veldevel.ocp.core.task.common.Context context = new com.veldevel.ocp.core.task.common.Context();
        context.put(com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_ID, clusterId);
        context.put(com.veldevel.ocp.core.task.common.ContextKey.ARBITRATION_SERVICE_ID,
                param.getArbitrationServiceId());
        // The operation kind is stored as the enum's name string, not the enum itself.
        context.put(com.veldevel.ocp.core.task.common.ContextKey.OPERATE_ARBITRATION_TYPE,
                com.veldevel.ocp.core.constant.ob.arbitration.OperationArbitrationServiceType.ADD.name());
        // The tenant step's condition is true only for an explicit TRUE; null and false both leave
        // it out.
        return taskInstanceManager.submitManualTask(new com.veldevel.ocp.core.task.runtime.TemplateBuilder()
                .name("Add arbitration service")
                .andThen(new com.veldevel.ocp.service.task.business.arbitration.OperateObArbitrationServiceTask())
                .andThen(new com.veldevel.ocp.service.task.business.cluster.EnableTenantArbitrationServiceTask(),
                        Boolean.TRUE.equals(param.getEnabledArbitration()))
                .build(), context);
    }

    @Autowired
    private SoftwarePackageRepository softwarePackageRepository;

    /**
     * File names of the stored database server packages, of the architecture and operating
     * system when given (a package that names no system counts as the default one). Stored
     * packages carry no edition, so the edition does not narrow the list.
     */
    public List<String> getAllObRpms(String architecture, String operatingSystem, String edition) {
        // Every stored package is loaded and then filtered in memory. A null architecture or
        // system means no filter on it. A package with an empty system is compared as
        // RpmUtils.getDefaultOs(), so asking for the default system also matches packages that
        // name none. For example, ("x86_64", null, any) returns every server rpm of that
        // architecture, whatever its system.
        return softwarePackageRepository.findAll().stream()
                .filter(p -> RpmParser.isObRpmPackage(p.getFileName()))
                .filter(p -> architecture == null || StringUtils.equals(architecture, p.getArchitecture()))
                .filter(p -> operatingSystem == null || StringUtils.equals(operatingSystem,
                        StringUtils.defaultIfEmpty(p.getOperatingSystem(), RpmUtils.getDefaultOs())))
                .map(SoftwarePackageEntity::getFileName)
                .collect(Collectors.toList());
    }

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * Submits the upgrade of the cluster, and of the standby clusters of its name, to the last of
     * the stage versions, passing the pre and post scripts of every stage. The standby clusters
     * get their new binaries first, the given cluster last.
     */
    public com.veldevel.ocp.core.task.engine.model.TaskInstance upgradeCluster(Long clusterId,
            com.veldevel.ocp.obops.common.param.UpgradeObClusterBinaryParam param) {
        ObClusterEntity primary = clusterDaoManager.nullSafeGetCluster(clusterId);
        // Standbys are the clusters sharing the given cluster's name, excluding its own id, whose
        // type is STANDBY. Other clusters of the same name are left out.
        List<ObClusterEntity> standbys = clusterDaoManager.listClusters(primary.getName()).stream()
                .filter(c -> !c.getId().equals(clusterId) && c.getType() == ObClusterType.STANDBY)
                .collect(Collectors.toList());
        // Index 0 is always the given cluster; subList(1, …) and get(0) below rely on that
        // position.
        List<ObClusterEntity> clusters = new ArrayList<>();
        clusters.add(primary);
        clusters.addAll(standbys);
        // Ids become strings because the context lists hold strings.
        List<String> clusterIds = clusters.stream().map(c -> String.valueOf(c.getId())).collect(Collectors.toList());
        // With clusterIds [7, 9, 12], standbyIds is [9, 12] and standbyFirstIds is [9, 12, 7]. The
        // copy detaches standbyIds from clusterIds, so the add below cannot touch it.
        List<String> standbyIds = new ArrayList<>(clusterIds.subList(1, clusterIds.size()));
        List<String> standbyFirstIds = new ArrayList<>(standbyIds);
        standbyFirstIds.add(clusterIds.get(0));
        // Stage versions keep the order given in the param; the last one becomes TARGET_VERSION,
        // so at least one stage is needed or get(size - 1) throws.
        List<String> stagedVersions = param.getStageVersions().stream().map(UpgradeStageVersion::getObVersion)
                .collect(Collectors.toList());
        // Only stages whose flag is exactly TRUE count; null counts as not direct.
        List<String> directUpgradeVersions = param.getStageVersions().stream()
                .filter(v -> Boolean.TRUE.equals(v.getDirectUpgrade())).map(UpgradeStageVersion::getObVersion)
                .collect(Collectors.toList());
        // A null mode falls back to UpgradeMode.defaultVal(), and that resolved mode is used for
        // the context and the zone templates alike.
        UpgradeMode upgradeMode = param.getUpgradeMode() == null ? UpgradeMode.defaultVal() : param.getUpgradeMode();
        boolean freezeServer = Boolean.TRUE.equals(param.getFreezeServer());

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, clusterId);
        context.put(ContextKey.CLUSTER_NAME, primary.getName());
        context.put(ContextKey.OB_CLUSTER_ID, primary.getObClusterId());
        // At submission PRIMARY_CLUSTER_ID and CLUSTER_ID hold the same id; only CLUSTER_ID is
        // moved later by the SetClusterContextTask steps.
        context.put(ContextKey.PRIMARY_CLUSTER_ID, clusterId);
        context.putList(ContextKey.STANDBY_CLUSTER_IDS, standbyIds);
        context.putList(ContextKey.CLUSTER_IDS, clusterIds);
        // Primary-first is the same order as CLUSTER_IDS: the given cluster, then the standbys.
        context.putList(ContextKey.PRIMARY_FIRST_CLUSTER_IDS, clusterIds);
        context.putList(ContextKey.STANDBY_FIRST_CLUSTER_IDS, standbyFirstIds);
        context.put(ContextKey.CLUSTER_VERSION, primary.getObVersion());
        context.put(ContextKey.TARGET_VERSION, stagedVersions.get(stagedVersions.size() - 1));
        context.putList(ContextKey.STAGED_VERSIONS, stagedVersions);
        context.putList(ContextKey.DIRECT_UPGRADE_VERSIONS, directUpgradeVersions);
        context.put(ContextKey.UPGRADE_MODE, upgradeMode.name());
        // Stored as the text "true" or "false"; an unset flag becomes "false".
        context.put(ContextKey.FREEZE_SERVER, String.valueOf(freezeServer));
        // the upgrade acts on every host of the clusters
        context.putLongList(ContextKey.SKIP_OPERATION_HOST_IDS, List.of());
        // Without a zone order the key is left unset rather than set to an empty list.
        if (param.getZoneOrder() != null) {
            context.putList(ContextKey.UPGRADE_ZONE_ORDER, param.getZoneOrder());
        }
        if (CollectionUtils.isNotEmpty(param.getZonePackageOperatingSystemList())) {
            // The LinkedHashMap keeps the zones in param order, and a zone listed twice keeps its
            // last system. The JSON maps only the given cluster's id to this table, e.g.
            // {"7":{"zone1":"os-a"}}.
            Map<String, String> zone2Os = new LinkedHashMap<>();
            param.getZonePackageOperatingSystemList().forEach(z -> zone2Os.put(z.getZone(), z.getPackageOperatingSystem()));
            context.put(ContextKey.CLUSTER_ZONE_OS_LIST, JsonUtils.toJsonString(Map.of(String.valueOf(clusterId), zone2Os)));
        }

        // Before any binary changes: preparation, pre-check, parameters recorded per cluster,
        // checker scripts over the primary-first ids, begin, rolling pre scripts, then the pre
        // scripts of each stage version in stage order.
        TemplateBuilder builder = new TemplateBuilder().name("Upgrade cluster")
                .andThen(new PrepareUpgradeClusterTask())
                .andThen(new PreUpgradeCheckTask())
                .andThen(new RecordObParameterTask(), ContextKey.CLUSTER_IDS)
                .andThen(new ExecUpgradeCheckerScriptTask(), ContextKey.PRIMARY_FIRST_CLUSTER_IDS, SplitMethod.SERIAL)
                .andThen(new BeginUpgradeTask())
                .andThen(new ExecUpgradeRollingPreScriptTask(), ContextKey.PRIMARY_FIRST_CLUSTER_IDS, SplitMethod.SERIAL)
                .andThen(new ExecUpgradePreScriptTask(), ContextKey.STAGED_VERSIONS, SplitMethod.SERIAL);
        // Each SetClusterContextTask moves CLUSTER_ID to the next id of CLUSTER_IDS: from the given
        // cluster on to the standby clusters, and back to the given cluster at the end.
        for (int i = 1; i <= clusters.size(); i++) {
            builder.andThen(new SetClusterContextTask());
            // i % size shifts the list by one, so with clusters [7, 9, 12] the zone templates are
            // built for 9, 12, then 7 (i = 3 gives index 0). The standbys thus get their binaries
            // first and the given cluster last. With no standbys, size is 1 and only the given
            // cluster is built.
            MultiZoneOperationHelper.buildUpgradeZoneTemplate(clusters.get(i % clusters.size()), builder, context,
                    upgradeMode, freezeServer, param.getZoneOrder());
        }
        // After the binaries, the rolling post scripts and the post checkers follow the
        // standby-first order used for the binaries. The post scripts run per stage version, and
        // the parameter and sync steps run per cluster before cleanup and the status update.
        builder.andThen(new ExecUpgradeRollingPostScriptTask(), ContextKey.STANDBY_FIRST_CLUSTER_IDS, SplitMethod.SERIAL)
                .andThen(new ExecUpgradePostScriptTask(), ContextKey.STAGED_VERSIONS, SplitMethod.SERIAL)
                .andThen(new ExecUpgradePostCheckerScriptTask(), ContextKey.STANDBY_FIRST_CLUSTER_IDS, SplitMethod.SERIAL)
                .andThen(new RootInspectTask())
                .andThen(new UpgradeVirtualSchemaTask())
                .andThen(new SetMinObServerVersionTask())
                .andThen(new EndUpgradeTask())
                .andThen(new RecoverObParameterTask(), ContextKey.CLUSTER_IDS)
                .andThen(new SyncClusterInfoTask(), ContextKey.CLUSTER_IDS)
                .andThen(new CleanUpgradeFilesTask())
                .andThen(new BatchUpdateObClusterStatusTask());
        // Only submits; the returned instance stands for the whole chain, whose steps run later.
        return taskInstanceManager.submitManualTask(builder.build(), context);
    }
}
