/*
 * Binds CPU cores for servers of an obproxy cluster as a task step. run reads the cluster id and
 * the chosen server ids from the context. It pairs every OB_PROXY bind config of that cluster with
 * each of those servers through the inherited bindServerCpuCoreProcess, and saves all resulting
 * states in one batch. rollback reverses this: it unbinds the affected servers and deletes their
 * states.
 */
package com.veldevel.ocp.service.task.business.host;

import com.github.houbb.paradise.common.util.CollectionUtil;
import com.github.houbb.paradise.common.util.ObjectUtil;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreTargetType;
import com.veldevel.ocp.service.bindcpucore.handler.BindCpuCoreOperationHandler;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Bind obproxy cpu cores task.
 */
@Slf4j
public class BindCpuCoreForObProxyTask extends BindCpuCoreOperationHandler implements Subtask {

    @Override
    public String getName() {
        return "Bind cpu core config for OB Proxy";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);
        log.info("[BindCpuCoreForObProxyTask] started, clusterId:{}", clusterId);
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        CpuCoreBindDaoManager cpuCoreBindDaoManager = BeanUtils.getBean(CpuCoreBindDaoManager.class);

        ObproxyClusterEntity obProxyCluster = obproxyDaoManager.getObproxyCluster(clusterId);
        List<CpuBindCoreConfigEntity> cpuBindCoreConfigEntities
                = cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndType(clusterId,
                BindCoreTargetType.OB_PROXY.toString());
        List<Long> serverIds = ContextUtils.getContextLongList(ctx, ContextKey.CPU_BIND_CORE_SERVER_IDS);
        // Takes the cross product of configs and server ids. With 2 configs and 3 ids,
        // getServerEntity is called 6 times. Ids that are not servers of this cluster, and null
        // bind results, are dropped before the batch save.
        List<CpuBindCoreServerStateEntity> allServerStateEntities = cpuBindCoreConfigEntities.stream()
                .flatMap(config -> serverIds.stream()
                        .map(serverId -> getServerEntity(config, serverId, obProxyCluster))
                        .filter(Objects::nonNull)).collect(Collectors.toList());
        cpuCoreBindDaoManager.saveAllStatesByServers(allServerStateEntities);
        log.info("[BindCpuCoreForObProxyTask] completed");
        return ctx;
    }

    private CpuBindCoreServerStateEntity getServerEntity(CpuBindCoreConfigEntity config, Long serverId,
            ObproxyClusterEntity obProxyCluster) {
        // Linear scan of the cluster's servers by id using Long.equals. It returns null when no
        // server matches or when bindServerCpuCoreProcess returns null.
        return obProxyCluster.getServers().stream()
                .filter(server -> server.getId().equals(serverId))
                .findFirst()
                .map(server -> bindServerCpuCoreProcess(config,
                        server.getId(),
                        server.getIp(),
                        server.getHostId(),
                        server.getSqlPort(),
                        BindCoreTargetType.OB_PROXY))
                .orElse(null);
    }

    /**
     * Reads CPU_BIND_CORE_CONFIG_IDS as a single id. Every server listed under CPU_BIND_CORE_SERVER_IDS
     * with state under that config is unbound first, and those states are deleted afterwards.
     */
    @Override
    public Context rollback(Context ctx) {
        log.info("[BindCpuCoreForObProxyTask] rollback started");
        Long configId = ContextUtils.getContextLongValue(ctx, ContextKey.CPU_BIND_CORE_CONFIG_IDS);
        // When no config id is in the context, nothing is unbound or deleted.
        if (ObjectUtil.isNotEmpty(configId)) {
            CpuCoreBindDaoManager cpuCoreBindDaoManager = BeanUtils.getBean(CpuCoreBindDaoManager.class);
            List<Long> serverIds = ContextUtils.getContextLongList(ctx, ContextKey.CPU_BIND_CORE_SERVER_IDS);
            // States are loaded for the whole config and narrowed to the context's servers below,
            // so servers of the same config outside this task keep their binding.
            List<CpuBindCoreServerStateEntity> stateEntities =
                    cpuCoreBindDaoManager.getStateListByConfigIdIn(Collections.singletonList(configId));
            if (CollectionUtil.isNotEmpty(stateEntities)) {
                stateEntities = stateEntities.stream()
                        .filter(entity -> serverIds.contains(entity.getServerId()))
                        .collect(Collectors.toList());
                stateEntities.forEach(entity -> {
                    ObproxyServerEntity obproxyServerEntity =
                            Beans.obproxyDaoManager()
                                    .nullSafeGetServer(entity.getServerId());
                    unbindObProxyServerCpuCoreProcess(obproxyServerEntity);
                });
            }
            // This runs even when no states were found, in which case deleteAllStatus receives the
            // empty or unfiltered result unchanged.
            cpuCoreBindDaoManager.deleteAllStatus(stateEntities);
            log.info("Success to remove cpu bind core state, id:{}", configId);
        }
        log.info("[BindCpuCoreForObProxyTask] rollback end");
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
