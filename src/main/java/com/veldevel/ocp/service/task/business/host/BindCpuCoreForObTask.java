/*
 * Binds CPU cores for observers as a task step, zone by zone. run resolves the target zones with
 * getTargetZones and loads the bind configs of the cluster for those zones. It matches each config
 * to the cluster's zone of the same name and binds that zone's servers whose ids appear under
 * CPU_BIND_CORE_SERVER_IDS. States from all zones are collected in one shared list and saved in a
 * single batch. rollback uses the same zone resolution and server filter to unbind servers and
 * delete their states.
 */
package com.veldevel.ocp.service.task.business.host;

import com.github.houbb.paradise.common.util.CollectionUtil;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreTargetType;
import com.veldevel.ocp.service.bindcpucore.handler.BindCpuCoreOperationHandler;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * Bind observer cpu cores task.
 */
@Slf4j
public class BindCpuCoreForObTask extends BindCpuCoreOperationHandler implements Subtask {

    @Override
    public String getName() {
        return "Bind cpu core config for OB";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);

        log.info("[BindCpuCoreForObTask] started, clusterId:{}", clusterId);
        CpuCoreBindDaoManager cpuCoreBindDaoManager = BeanUtils.getBean(CpuCoreBindDaoManager.class);
        ObClusterEntity clusterEntity = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        List<String> zoneNames = getTargetZones(ctx);
        // With no target zones, no configs are read and nothing is saved.
        if (CollectionUtil.isNotEmpty(zoneNames)) {
            List<CpuBindCoreConfigEntity> cpuBindCoreConfigs
                    = cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndZoneNames(clusterId, zoneNames);
            List<Long> serverIds = ContextUtils.getContextLongList(ctx, ContextKey.CPU_BIND_CORE_SERVER_IDS);
            List<CpuBindCoreServerStateEntity> serverStateEntities = new ArrayList<>();
            cpuBindCoreConfigs.stream().forEach(cpuBindCoreConfigEntity -> {
                // A config whose zone name matches no zone of the cluster is skipped by findFirst
                // and ifPresent.
                clusterEntity.getZones().stream()
                        .filter(zoneEntity -> zoneEntity.getName().equals(cpuBindCoreConfigEntity.getZoneName()))
                        .findFirst()
                        .ifPresent(zoneEntity -> bindServersInZone(zoneEntity,
                                cpuBindCoreConfigEntity,
                                serverStateEntities,
                                serverIds));
            });
            cpuCoreBindDaoManager.saveAllStatesByServers(serverStateEntities);
        }
        log.info("[BindCpuCoreForObTask] completed");
        return ctx;
    }


    @NotNull
    public static List<String> getTargetZones(Context ctx) {
        List<String> zoneNames = ContextUtils.getContextList(ctx, ContextKey.CPU_BIND_CORE_BIND_ZONES);
        if (CollectionUtil.isEmpty(zoneNames)) {
            zoneNames = Collections.singletonList(ctx.get(ContextKey.ZONE_NAME.getValue(),
                    ContextKey.ZONE_NAMES.getValue()));
        }
        return zoneNames;
    }

    /**
     * Appends to serverStateEntities, which the caller owns and saves after all configs are
     * handled. Servers that are not listed in serverIds, and null bind results, add nothing.
     */
    private void bindServersInZone(
            ObZoneEntity zoneEntity,
            CpuBindCoreConfigEntity cpuBindCoreConfig,
            List<CpuBindCoreServerStateEntity> serverStateEntities,
            List<Long> serverIds) {
        List<CpuBindCoreServerStateEntity> stateEntityList =
                zoneEntity.getServers().stream()
                        .filter(server -> serverIds.contains(server.getId()))
                        .map(server -> bindServerCpuCoreProcess(cpuBindCoreConfig,
                                server.getId(),
                                server.getIp(),
                                server.getHostId(),
                                server.getSqlPort(),
                                BindCoreTargetType.OB))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
        serverStateEntities.addAll(stateEntityList);


    }

    /**
     * Like run, this only covers servers in CPU_BIND_CORE_SERVER_IDS. Each such server with state
     * under any config of the target zones is unbound.
     */
    @Override
    public Context rollback(Context ctx) {
        log.info("[BindCpuCoreForObTask] rollback started");
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        CpuCoreBindDaoManager cpuCoreBindDaoManager = BeanUtils.getBean(CpuCoreBindDaoManager.class);
        List<String> zoneNames = getTargetZones(ctx);
        // Unlike run, this does not check for an empty zone list before querying configs.
        List<CpuBindCoreConfigEntity> cpuBindCoreConfigs
                = cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndZoneNames(clusterId, zoneNames);
        if (CollectionUtil.isNotEmpty(cpuBindCoreConfigs)) {
            List<Long> configIds = cpuBindCoreConfigs.stream()
                    .map(CpuBindCoreConfigEntity::getId).collect(Collectors.toList());
            List<Long> serverIds = ContextUtils.getContextLongList(ctx, ContextKey.CPU_BIND_CORE_SERVER_IDS);
            List<CpuBindCoreServerStateEntity> stateEntities =
                    cpuCoreBindDaoManager.getStateListByConfigIdIn(configIds).stream()
                            .filter(entity -> serverIds.contains(entity.getServerId()))
                            .collect(Collectors.toList());
            if (CollectionUtil.isNotEmpty(stateEntities)) {
                // Every matching server is unbound before any state rows are deleted, and the
                // deletion happens only when at least one state matched.
                stateEntities.forEach(entity -> {
                    ObServerEntity obServerEntity = Beans.clusterDaoManager().nullSafeGetServer(entity.getServerId());
                    unbindObServerCpuCoreProcess(obServerEntity);
                });
                cpuCoreBindDaoManager.deleteAllStatus(stateEntities);
                log.info("Success to remove cpu bind core state :{}", stateEntities);
            }
        }
        log.info("[BindCpuCoreForObTask] rollback end");
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
