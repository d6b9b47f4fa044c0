/*
 * Undoes an OB cluster CPU core binding change when a later step fails. run does nothing, and
 * rollback finds the configs for the cluster and for the zones in CPU_BIND_CORE_BIND_ZONES. For a
 * create, those configs are deleted. For an update, they are deleted and the pre-change configs,
 * kept as JSON in CPU_BIND_CORE_ORIGIN_CONFIGS, are saved back. Afterwards the cluster is set to
 * RUNNING, whatever the operation was.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreRequestType;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareBindCpuCoreForObTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare create cpu bind core config for OB";
    }

    @Override
    public int getDefaultTimeout() {
        return 120;
    }

    @Override
    public Context run(Context ctx) {
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);

        log.info("[PrepareBindCpuCoreForObTask] rollback started, clusterId:{}", clusterId);
        CpuCoreBindDaoManager cpuCoreBindDaoManager = BeanUtils.getBean(CpuCoreBindDaoManager.class);

        List<String> targetZones = ContextUtils.getContextList(ctx, ContextKey.CPU_BIND_CORE_BIND_ZONES);
        List<CpuBindCoreConfigEntity> cpuBindCoreConfigEntities =
                cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndZoneNames(clusterId, targetZones);
        // The ids are collected before either branch, so the update branch can match the saved
        // configs against the rows it removes.
        List<Long> configIds =
                cpuBindCoreConfigEntities.stream()
                        .map(CpuBindCoreConfigEntity::getId)
                        .collect(Collectors.toList());
        // A null or unknown operation matches neither branch, and only the status reset then runs.
        String operation = ContextUtils.getContextValue(ctx, ContextKey.CPU_BIND_CORE_OPERATE);

        if (BindCoreRequestType.OPERATE_CREATE.toString().equals(operation)) {
            cpuCoreBindDaoManager.deleteAllConfigByIds(configIds);
            log.info("Success to remove cpu bind core config, cluster:{}", clusterId);
        }

        if (BindCoreRequestType.OPERATE_UPDATE.toString().equals(operation)) {
            cpuCoreBindDaoManager.deleteAllConfigByIds(configIds);
            String originConfigsStr = ContextUtils.getContextValue(ctx, ContextKey.CPU_BIND_CORE_ORIGIN_CONFIGS);
            List<CpuBindCoreConfigEntity> originConfigs =
                    JsonUtils.fromJsonList(originConfigsStr, CpuBindCoreConfigEntity.class);
            // The rows deleted above are saved again as new rows.
            originConfigs.stream().filter(config -> configIds.contains(config.getId()))
                    .forEach(config -> config.setId(null));
            // Every saved config is passed on, including any outside targetZones, because the JSON
            // list is not filtered by zone.
            cpuCoreBindDaoManager.saveAllCpuBindCoreConfig(originConfigs);
            log.info("Success restore original cpu bind core config, cluster:{}", clusterId);
        }
        
        // RUNNING is set unconditionally, regardless of the cluster's status before the flow.
        Beans.clusterDaoManager().updateCluster(clusterId, ObClusterStatus.RUNNING);
        log.info("[PrepareBindCpuCoreForObTask] rollback end, clusterId:{}", clusterId);

        return ctx;
    }

    @Override
    public void cancel() {}
}
