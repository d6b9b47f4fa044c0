/*
 * Builds the ordered task sequences that restart or upgrade a database cluster's zones by
 * appending tasks to a TemplateBuilder, and stores in the shared Context the id lists those tasks
 * read later by key. The two public entry points dispatch through static maps to one private
 * builder per mode. The rolling builders loop over zones and take one zone down and back up at a
 * time, while force restart and ordinary upgrade act on all selected servers in one pass. Rolling
 * upgrade first orders the zones and, for a standby cluster, checks whether rolling is possible
 * using checkRollingZoneOperation, which callers may also use directly. Tasks receive context keys
 * rather than values, so each list must be put into the context before the template runs.
 */
package com.veldevel.ocp.service.helper;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.RestartMode;
import com.veldevel.ocp.core.constant.ob.cluster.UpgradeMode;
import com.veldevel.ocp.core.exception.IllegalArgumentException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.info.OcpEdition;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObJvmEnvConfigEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.helper.ClusterAttributesHelper;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.ob.ObConstraints;
import com.veldevel.ocp.service.obshell.ObShellManager;
import com.veldevel.ocp.service.task.business.WaitNode;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradeClusterHealthCheckerScriptTask;
import com.veldevel.ocp.service.task.business.cluster.ExecUpgradeHealthCheckerScriptTask;
import com.veldevel.ocp.service.task.business.cluster.InstallDepsTask;
import com.veldevel.ocp.service.task.business.cluster.InstallMixArchObRpmTask;
import com.veldevel.ocp.service.task.business.cluster.PrepareCGroupEnvTask;
import com.veldevel.ocp.service.task.business.cluster.SetClusterContextTask;
import com.veldevel.ocp.service.task.business.cluster.UpdateObStartTimeTask;
import com.veldevel.ocp.service.task.business.cluster.UpgradeJavaExtensionsTask;
import com.veldevel.ocp.service.task.business.cluster.WaitForResumingTask;
import com.veldevel.ocp.service.task.business.cluster.WaitObServerAccessibleTask;
import com.veldevel.ocp.service.task.business.cluster.WaitTenantReplicaRecoverTask;
import com.veldevel.ocp.service.task.business.host.StartObShellTask;
import com.veldevel.ocp.service.task.business.host.StopObShellTask;
import com.veldevel.ocp.service.task.business.obagent.ActiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.obagent.InactiveAgentModuleTask;
import com.veldevel.ocp.service.task.business.server.CheckClogStatTask;
import com.veldevel.ocp.service.task.business.server.CheckRefreshSchemaTask;
import com.veldevel.ocp.service.task.business.server.FreezeObServerTask;
import com.veldevel.ocp.service.task.business.server.PrepareRestartObServerTask;
import com.veldevel.ocp.service.task.business.server.StartObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.StopObServerProcessTask;
import com.veldevel.ocp.service.task.business.server.UpdateObServerStatusTask;
import com.veldevel.ocp.service.task.business.server.WaitObServerActiveTask;
import com.veldevel.ocp.service.task.business.server.WaitObServerVersionRefreshedTask;
import com.veldevel.ocp.service.task.business.zone.CheckObZoneTask;
import com.veldevel.ocp.service.task.business.zone.PrepareRestartObZoneTask;
import com.veldevel.ocp.service.task.business.zone.SetZoneContextTask;
import com.veldevel.ocp.service.task.business.zone.StartObZoneTask;
import com.veldevel.ocp.service.task.business.zone.StopObZoneTask;
import com.veldevel.ocp.service.task.business.zone.UpdateObZoneStatusTask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class MultiZoneOperationHelper {

    /**
     * Maps each upgrade mode to its builder. Only ROLLING and ORDINARY have entries, so for any
     * other mode get returns null and the build call fails with a NullPointerException.
     */
    private static final ImmutableMap<UpgradeMode, UpgradeZoneTemplateBuilder> UPGRADE_ZONE_BUILDER_MAP =
        ImmutableMap.of(
            UpgradeMode.ROLLING, MultiZoneOperationHelper::buildRollingUpgradeZoneTemplate,
            UpgradeMode.ORDINARY, MultiZoneOperationHelper::buildOrdinaryUpgradeZoneTemplate
        );

    /**
     * Maps each restart mode to its builder. Only FORCE and ROLLING have entries, with the same
     * null outcome for any other mode.
     */
    private static final ImmutableMap<RestartMode, RestartZoneTemplateBuilder> RESTART_ZONE_BUILDER_MAP =
        ImmutableMap.of(
            RestartMode.FORCE, MultiZoneOperationHelper::buildForceRestartZoneTemplate,
            RestartMode.ROLLING, MultiZoneOperationHelper::buildRollingRestartZoneTemplate
        );

    /**
     * Picks the builder for upgradeMode and forwards the other arguments unchanged. zoneOrder
     * affects the result only in the rolling builder, which uses it to order zones.
     */
    public static void buildUpgradeZoneTemplate(ObClusterEntity clusterEntity, TemplateBuilder templateBuilder,
        Context context, UpgradeMode upgradeMode, Boolean freezeServer, List<String> zoneOrder) {
        UPGRADE_ZONE_BUILDER_MAP.get(upgradeMode)
            .build(clusterEntity, templateBuilder, context, freezeServer, zoneOrder);
    }

    /**
     * Picks the restart builder for restartMode and forwards the cluster, builder, context, freeze
     * flag and edition to it.
     */
    public static void buildRestartZoneTemplate(ObClusterEntity clusterEntity, TemplateBuilder templateBuilder,
        Context context, RestartMode restartMode, Boolean freezeServer, OcpEdition edition) {
        RESTART_ZONE_BUILDER_MAP.get(restartMode)
            .build(clusterEntity, templateBuilder, context, freezeServer, edition);
    }

    /**
     * Restarts the zones listed under ZONE_NAMES one after another. For each zone it prepares and
     * stops the zone, then freezes, detaches, stops, optionally sets up cgroups for, restarts and
     * marks the zone's servers, and starts the zone again before the next zone's steps begin. The
     * per-zone keys come from SetZoneContextTask, which is added first in each round, so the later
     * steps use the lists that task fills for that zone.
     */
    private static void buildRollingRestartZoneTemplate(ObClusterEntity clusterEntity, TemplateBuilder templateBuilder,
        Context context, Boolean freezeServer, OcpEdition edition) {
        List<String> zones = context.getList(ContextKey.ZONE_NAMES.getValue());
        Long obClusterId = clusterEntity.getObClusterId();
        String clusterName = clusterEntity.getName();

        for (String zoneName : zones) {
            templateBuilder
                .andThen(new SetZoneContextTask())
                .andThen(new PrepareRestartObZoneTask())
                .andThen(new StopObZoneTask());
            // Only the key is handed to the server tasks, and they look up the ids when they run.
            // The list read on the next line is taken from the host-id key while the template is
            // being built.
            String serverIdsKey = SetZoneContextTask.serverIdsKey(obClusterId, clusterName, zoneName);
            List<String> serverIds = context.getList(SetZoneContextTask.hostIdsKey(obClusterId, clusterName, zoneName));
            // Server-level steps are appended only when the context already holds a non-empty
            // host-id list for this zone at build time. Otherwise the zone is only prepared,
            // stopped and started.
            if (CollectionUtils.isNotEmpty(serverIds)) {
                templateBuilder
                    // prepare restart oceanbase nodes
                    .andThen(new PrepareRestartObServerTask(), serverIdsKey)
                    .andThen(new WaitNode(), freezeServer)

                    // stop oceanbase nodes
                    .andThen(new FreezeObServerTask(), serverIdsKey, freezeServer)
                    .andThen(new WaitNode())
                    .andThen(new InactiveAgentModuleTask(), serverIdsKey)
                    .andThen(new WaitNode())
                    .andThen(new StopObServerProcessTask(), serverIdsKey)
                    .andThen(new WaitNode());

                // The cgroup step is added only when ObSdkUtils.enableCGroupEnvTask accepts the
                // cluster version against the configured minimum. The cluster attributes and
                // OB_VERSION are written into the context before the step is appended.
                if (ObSdkUtils.enableCGroupEnvTask(clusterEntity.getObVersion(),
                        BeanUtils.getBean(PropertyManager.class).getCGroupMinObVersion())) {
                    ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson());
                    context.put(ContextKey.OB_VERSION, clusterEntity.getObVersion());
                    templateBuilder.andThen(new PrepareCGroupEnvTask(), serverIdsKey).andThen(new WaitNode());
                }
                templateBuilder
                    // start oceanbase nodes
                    .andThen(new StartObServerProcessTask(), serverIdsKey)
                    .andThen(new WaitObServerAccessibleTask())
                    .andThen(new ActiveAgentModuleTask(), serverIdsKey)
                    .andThen(new WaitNode())
                    .andThen(new UpdateObStartTimeTask())
                    .andThen(new UpdateObServerStatusTask(), serverIdsKey);
            }
            // WaitTenantReplicaRecoverTask gets as its flag whether the cluster has an arbitration
            // service.
            templateBuilder
                // start oceanbase zone
                .andThen(new StartObZoneTask())
                .andThen(new WaitObServerActiveTask())
                .andThen(new UpdateObZoneStatusTask())

                .andThen(new WaitTenantReplicaRecoverTask(), clusterEntity.getArbitrationService() != null)
            ;
        }
    }

    /**
     * Restarts every server of the selected zones together instead of zone by zone. Example:
     * ZONE_NAMES [z1, z2] with two servers in each zone gives four server ids and four host ids,
     * with repeats kept when servers share a host, and each step then works on those whole lists.
     */
    private static void buildForceRestartZoneTemplate(ObClusterEntity clusterEntity, TemplateBuilder templateBuilder,
        Context context, Boolean freezeServer, OcpEdition edition) {
        List<String> zones = context.getList(ContextKey.ZONE_NAMES.getValue());
        // Zones of the entity that ZONE_NAMES does not name are skipped, and names in ZONE_NAMES
        // that match no zone add no servers.
        List<ObServerEntity> servers = clusterEntity.getZones()
            .stream()
            .filter(zone -> zones.contains(zone.getName()))
            .flatMap(zone -> zone.getServers().stream())
            .collect(Collectors.toList());
        List<String> serverIds = servers.stream()
            .map(ObServerEntity::getId)
            .map(String::valueOf)
            .collect(Collectors.toList());
        List<String> hostIds = servers.stream()
            .map(ObServerEntity::getHostId)
            .map(String::valueOf)
            .collect(Collectors.toList());
        // The steps below are given only the HOST_IDS and SERVER_IDS keys, so both lists are
        // stored before any step is appended.
        context.putList(ContextKey.HOST_IDS, hostIds);
        context.putList(ContextKey.SERVER_IDS, serverIds);
        // Unlike the rolling path, the prepare and zone-status steps take the whole ZONE_NAMES
        // key, and the agent module is handled per host rather than per server.
        templateBuilder
            .andThen(new PrepareRestartObZoneTask(), ContextKey.ZONE_NAMES)
            .andThen(new WaitNode(), freezeServer)
            .andThen(new FreezeObServerTask(), ContextKey.SERVER_IDS, freezeServer)
            .andThen(new WaitNode())
            .andThen(new InactiveAgentModuleTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new StopObServerProcessTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitNode());
        if (ObSdkUtils.enableCGroupEnvTask(clusterEntity.getObVersion(),
                BeanUtils.getBean(PropertyManager.class).getCGroupMinObVersion())) {
            ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson());
            context.put(ContextKey.OB_VERSION, clusterEntity.getObVersion());
            templateBuilder.andThen(new PrepareCGroupEnvTask(), ContextKey.HOST_IDS).andThen(new WaitNode());
        }
        // Here WaitObServerActiveTask comes right after accessibility and before the agent is
        // reactivated, because no zone-start step follows to wait on.
        templateBuilder
            .andThen(new StartObServerProcessTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitObServerAccessibleTask())
            .andThen(new WaitObServerActiveTask())
            .andThen(new ActiveAgentModuleTask(), ContextKey.HOST_IDS)
            .andThen(new WaitNode())
            .andThen(new UpdateObStartTimeTask())
            .andThen(new UpdateObServerStatusTask(), ContextKey.SERVER_IDS)
            .andThen(new WaitNode())
            .andThen(new UpdateObZoneStatusTask(), ContextKey.ZONE_NAMES)
            .andThen(new WaitNode());
    }

    /**
     * Upgrades the whole cluster in one pass. Every zone, server and host of the entity is written
     * under cluster-level keys from SetClusterContextTask. Then all servers are frozen when
     * freezeServer is set, stopped, given dependencies, the new package and Java extensions, and
     * restarted and checked, and after that their zones are started. zoneOrder is only logged
     * here.
     */
    private static void buildOrdinaryUpgradeZoneTemplate(ObClusterEntity clusterEntity,
        TemplateBuilder templateBuilder, Context context, Boolean freezeServer, List<String> zoneOrder) {
        log.info("Build ordinary upgrade zone template for cluster {}, zone order:{}",
            clusterEntity.getName(), zoneOrder);
        Long obClusterId = clusterEntity.getObClusterId();

        String targetVersion = context.get(ContextKey.TARGET_VERSION);
        // upgradeForOb41x comes from comparing the target version with 4.1.0.0. The cluster-level
        // health-check script receives the negated flag, and the other script receives it as is.
        boolean upgradeForOb41x = ObSdkUtils.versionAfter(targetVersion, "4.1.0.0");
        String clusterName = clusterEntity.getName();

        List<String> zones = clusterEntity.getZones()
            .stream()
            .map(ObZoneEntity::getName)
            .collect(Collectors.toList());
        List<String> serverIds = clusterEntity.getServers()
            .stream()
            .map(ObServerEntity::getId)
            .map(String::valueOf)
            .collect(Collectors.toList());
        List<String> hostIds = clusterEntity.getServers()
            .stream()
            .map(ObServerEntity::getHostId)
            .map(String::valueOf)
            .collect(Collectors.toList());
        // The three keys are derived from obClusterId and the cluster name, and the tasks below
        // find the lists through them.
        String zoneNamesKey = SetClusterContextTask.zoneNamesKey(obClusterId, clusterName);
        String serverIdsKey = SetClusterContextTask.serverIdsKey(obClusterId, clusterName);
        String hostIdsKey = SetClusterContextTask.hostIdsKey(obClusterId, clusterName);
        context.putList(zoneNamesKey, zones);
        context.putList(serverIdsKey, serverIds);
        context.putList(hostIdsKey, hostIds);

        templateBuilder
            .andThen(new ExecUpgradeClusterHealthCheckerScriptTask(),
                !upgradeForOb41x)
            .andThen(new ExecUpgradeHealthCheckerScriptTask(), upgradeForOb41x)
            .andThen(new WaitNode(), freezeServer)
            .andThen(new FreezeObServerTask(), serverIdsKey, freezeServer)
            .andThen(new WaitNode());

        // This flag is passed both to the shell-stop step before the servers go down and to the
        // shell-start step at the very end.
        ObShellManager obShellManager = BeanUtils.getBean(ObShellManager.class);
        boolean isCEWithAllServersIncluded = obShellManager.isCEWithAllServersIncluded(clusterEntity.getId());

        templateBuilder.andThen(new StopObShellTask(), serverIdsKey,
                obShellManager.isCEWithAllServersIncluded(clusterEntity.getId()))
            .andThen(new WaitNode())
            .andThen(new InactiveAgentModuleTask(), serverIdsKey)
            .andThen(new WaitNode())
            .andThen(new StopObServerProcessTask(), serverIdsKey)
            .andThen(new WaitNode())
            .andThen(new InstallDepsTask(), hostIdsKey)
            .andThen(new WaitNode())
            .andThen(new InstallMixArchObRpmTask(), hostIdsKey)
            .andThen(new WaitNode());
        // Adds the Java-extension upgrade for the host-id key. Because the helper returns the
        // builder, the wait node can be chained onto it.
        addUpgradeJavaExtensionsTask(clusterEntity.getId(), templateBuilder, hostIdsKey)
            .andThen(new WaitNode());

        if (ObSdkUtils.enableCGroupEnvTask(clusterEntity.getObVersion(),
                BeanUtils.getBean(PropertyManager.class).getCGroupMinObVersion())) {
            ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson());
            context.put(ContextKey.OB_VERSION, clusterEntity.getObVersion());
            templateBuilder.andThen(new PrepareCGroupEnvTask(), hostIdsKey).andThen(new WaitNode());
        }

        // After the restart the servers must be reachable and active and must report the refreshed
        // version before the agent is reactivated and log and schema state are checked. Zones are
        // started and checked only after that.
        templateBuilder.andThen(new StartObServerProcessTask(), serverIdsKey)
            .andThen(new WaitObServerAccessibleTask())
            .andThen(new WaitObServerActiveTask())
            .andThen(new WaitNode())
            .andThen(new WaitObServerVersionRefreshedTask(), serverIdsKey)
            .andThen(new WaitNode())
            .andThen(new ActiveAgentModuleTask(), serverIdsKey)
            .andThen(new CheckClogStatTask())
            .andThen(new CheckRefreshSchemaTask(), serverIdsKey)
            .andThen(new WaitNode())
            .andThen(new ExecUpgradeHealthCheckerScriptTask(), upgradeForOb41x)
            .andThen(new StartObZoneTask(), zoneNamesKey)
            .andThen(new WaitNode())
            .andThen(new CheckObZoneTask(), zoneNamesKey)
            .andThen(new WaitNode())
            .andThen(new StartObShellTask(), serverIdsKey, isCEWithAllServersIncluded)
            .andThen(new WaitNode());
    }

    /**
     * Upgrades one zone at a time in the order given by buildOrderedZoneList. For each zone it
     * sets the zone context, stops the zone when rolling is allowed, then freezes, stops,
     * reinstalls and restarts that zone's servers, and starts and checks the zone before the next
     * zone's steps are appended.
     */
    private static void buildRollingUpgradeZoneTemplate(ObClusterEntity clusterEntity, TemplateBuilder templateBuilder,
        Context context, Boolean freezeServer, List<String> zoneOrder) {
        log.info("Build rolling upgrade zone template for cluster {}, zone order:{}",
            clusterEntity.getName(), zoneOrder);
        Long obClusterId = clusterEntity.getObClusterId();
        String targetVersion = context.get(ContextKey.TARGET_VERSION);
        boolean upgradeForOb41x = ObSdkUtils.versionAfter(targetVersion, "4.1.0.0");
        String clusterName = clusterEntity.getName();

        List<String> allZones = buildOrderedZoneList(clusterEntity, zoneOrder);
        // The ordered list is stored under the cluster-level zone-names key before
        // ZoneOperationHelper.setZoneContext is called on the same context.
        context.putList(SetClusterContextTask.zoneNamesKey(obClusterId, clusterName), allZones);
        ZoneOperationHelper.setZoneContext(clusterEntity, context);

        templateBuilder
            .andThen(new ExecUpgradeClusterHealthCheckerScriptTask(),
                !upgradeForOb41x)
            .andThen(new ExecUpgradeHealthCheckerScriptTask(), upgradeForOb41x)
        ;

        ObClusterType clusterType = clusterEntity.getType();
        // Rolling applies to any PRIMARY cluster and to a STANDBY only when supportRolling passes.
        // Every other type gets false, so no StopObZoneTask is added, but the servers are still
        // stopped and upgraded one zone at a time.
        boolean rollingOpt = ObClusterType.PRIMARY.equals(clusterType)
            || (ObClusterType.STANDBY.equals(clusterType) && supportRolling(clusterEntity, allZones));

        for (String zoneName : allZones) {
            // WaitForResumingTask is flagged true only when rolling applies and the caller gave a
            // non-empty zone order.
            templateBuilder.andThen(new WaitForResumingTask(), rollingOpt && CollectionUtils.isNotEmpty(zoneOrder))
                .andThen(new SetZoneContextTask());
            if (rollingOpt) {
                templateBuilder.andThen(new StopObZoneTask());
            }
            String hostIdsKey = SetZoneContextTask.hostIdsKey(obClusterId, clusterName, zoneName);
            String serverIdsKey = SetZoneContextTask.serverIdsKey(obClusterId, clusterName, zoneName);

            templateBuilder
                .andThen(new FreezeObServerTask(), serverIdsKey, freezeServer)
                .andThen(new WaitNode(), freezeServer);

            // The flag is looked up again in each loop pass. It guards both stopping the shell
            // service for this zone and starting it again at the end of the zone's steps.
            ObShellManager obShellManager = BeanUtils.getBean(ObShellManager.class);
            boolean ceWithAllServersIncluded = obShellManager.isCEWithAllServersIncluded(clusterEntity.getId());

            templateBuilder.andThen(new StopObShellTask(), serverIdsKey, ceWithAllServersIncluded)
                .andThen(new WaitNode());

            templateBuilder
                .andThen(new InactiveAgentModuleTask(), serverIdsKey)
                .andThen(new WaitNode())
                .andThen(new StopObServerProcessTask(), serverIdsKey)
                .andThen(new WaitNode())
                .andThen(new InstallDepsTask(), hostIdsKey)
                .andThen(new WaitNode())
                .andThen(new InstallMixArchObRpmTask(), hostIdsKey)
                .andThen(new WaitNode());
            addUpgradeJavaExtensionsTask(clusterEntity.getId(), templateBuilder, hostIdsKey)
                .andThen(new WaitNode());

            // This uses the same version gate as the other builders, so the cgroup step and its
            // context entries are added once for every zone.
            if (ObSdkUtils.enableCGroupEnvTask(clusterEntity.getObVersion(),
                    BeanUtils.getBean(PropertyManager.class).getCGroupMinObVersion())) {
                ClusterAttributesHelper.putAttributesInContext(context, clusterEntity.getAttributesJson());
                context.put(ContextKey.OB_VERSION, clusterEntity.getObVersion());
                templateBuilder.andThen(new PrepareCGroupEnvTask(), hostIdsKey).andThen(new WaitNode());
            }

            // Unlike the ordinary path, the zone is started and checked without a zone-names key.
            // The tenant replica recovery wait is flagged by whether an arbitration service is
            // set.
            templateBuilder.andThen(new StartObServerProcessTask(), serverIdsKey)
                .andThen(new WaitObServerAccessibleTask())
                .andThen(new WaitObServerActiveTask())
                .andThen(new WaitNode())
                .andThen(new WaitObServerVersionRefreshedTask(), serverIdsKey)
                .andThen(new WaitNode())
                .andThen(new ActiveAgentModuleTask(), serverIdsKey)
                .andThen(new CheckClogStatTask())
                .andThen(new CheckRefreshSchemaTask(), serverIdsKey)
                .andThen(new ExecUpgradeHealthCheckerScriptTask(), upgradeForOb41x)
                .andThen(new StartObZoneTask())
                .andThen(new CheckObZoneTask())
                .andThen(new WaitTenantReplicaRecoverTask(), clusterEntity.getArbitrationService() != null)
                .andThen(new StartObShellTask(), serverIdsKey, ceWithAllServersIncluded)
                .andThen(new WaitNode());
        }
    }

    /**
     * Returns the caller's zoneOrder unchanged for a PRIMARY cluster that supplied one. In every
     * other case, including a STANDBY with a zoneOrder, the zone hosting the root server goes
     * first. Example: zones z1, z2 and z3 with the root server on z2 give [z2, z1, z3].
     */
    private static List<String> buildOrderedZoneList(ObClusterEntity clusterEntity, List<String> zoneOrder) {
        if (clusterEntity.getType() == ObClusterType.PRIMARY && CollectionUtils.isNotEmpty(zoneOrder)) {
            return zoneOrder;
        }
        // Takes the zone of the first server flagged with the root server. If no server is
        // flagged, an IllegalArgumentException carrying the cluster id is thrown, and template
        // building stops.
        String masterZone = clusterEntity.getServers()
            .stream()
            .filter(ObServerEntity::getWithRootserver)
            .map(server -> server.getZone().getName()).findFirst().orElseThrow(
                () -> new IllegalArgumentException(ErrorCodes.OB_CLUSTER_ROOT_SERVER_NOT_FOUND,
                    clusterEntity.getId()));
        // The remaining zones keep the entity's order, and only names equal to the master zone are
        // removed.
        List<String> otherZones = clusterEntity.getZones().stream()
            .map(ObZoneEntity::getName)
            .filter(zone -> !StringUtils.equals(masterZone, zone))
            .collect(Collectors.toList());
        List<String> allZones = new ArrayList<>();
        allZones.add(masterZone);
        allZones.addAll(otherZones);
        return allZones;
    }

    /**
     * Fails with OB_CLUSTER_ROLLING_OPERATION_NOT_SUPPORTED, naming the cluster as
     * name:obClusterId, when ObConstraints.canRolling rejects the cluster. Otherwise
     * validateStopZoneCondition decides whether the given zones may be stopped.
     */
    public static void checkRollingZoneOperation(ObClusterEntity clusterEntity, List<String> zoneNameList) {
        boolean canRolling = ObConstraints.canRolling(clusterEntity);
        ExceptionUtils.require(canRolling,
            ErrorCodes.OB_CLUSTER_ROLLING_OPERATION_NOT_SUPPORTED,
            clusterEntity.getName() + ":" + clusterEntity.getObClusterId());
        ObConstraints.validateStopZoneCondition(clusterEntity, zoneNameList);
    }

    /**
     * Turns the rolling checks into a boolean. Any exception from checkRollingZoneOperation or
     * from getting an operator is logged at info level with its message and yields false.
     */
    private static boolean supportRolling(ObClusterEntity clusterEntity, List<String> zoneNameList) {
        try {
            checkRollingZoneOperation(clusterEntity, zoneNameList);
            // Check that an operator can be obtained for the cluster
            Beans.userObOperatorFactory().tryGetObOperator(clusterEntity.getId());
            return true;
        } catch (Exception ex) {
            log.info("cluster do not support rolling operation, reason:{}", ex.getMessage());
            return false;
        }
    }

    /**
     * Adds UpgradeJavaExtensionsTask with a flag telling whether a JVM environment config exists
     * for clusterId, and returns the builder so the caller can keep chaining.
     */
    private static TemplateBuilder addUpgradeJavaExtensionsTask(Long clusterId, TemplateBuilder templateBuilder,
        String hostIdsKey) {
        ObJvmEnvConfigRepository obJvmEnvConfigRepository = Beans.obJvmEnvConfigRepository();
        Optional<ObJvmEnvConfigEntity> jvmEnvConfigEntityOptional =
            obJvmEnvConfigRepository.findByClusterId(clusterId);
        return templateBuilder
            .andThen(new UpgradeJavaExtensionsTask(), hostIdsKey, jvmEnvConfigEntityOptional.isPresent());
    }

    /**
     * Signature shared by the private upgrade builders, so they can be stored in the upgrade map
     * as method references.
     */
    @FunctionalInterface
    private interface UpgradeZoneTemplateBuilder {
        void build(ObClusterEntity clusterEntity, TemplateBuilder templateBuilder, Context context,
            Boolean freezeServer, List<String> zoneOrder);
    }

    /**
     * Signature shared by the private restart builders. It matches the upgrade one except that the
     * edition takes the place of zoneOrder.
     */
    @FunctionalInterface
    private interface RestartZoneTemplateBuilder {
        void build(ObClusterEntity clusterEntity, TemplateBuilder templateBuilder, Context context,
            Boolean freezeServer, OcpEdition edition);
    }

}
