/*
 * Restores OB Proxy CPU core binding state when a bind-core flow fails. run does nothing, so all
 * the work is in rollback. rollback reads the operation from CPU_BIND_CORE_OPERATE. For a create
 * it deletes the config that was created; for an update it writes the saved range back to the
 * cluster's OB_PROXY configs. In every case it then unlocks the obproxy cluster.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreRequestType;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreTargetType;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareBindCpuCoreForObProxyTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare create OB Proxy cpu bind core config";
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
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.OBPROXY_CLUSTER_ID);

        log.info("[PrepareBindCpuCoreForObProxyTask] rollback started, clusterId:{}", clusterId);

        CpuCoreBindDaoManager cpuCoreBindDaoManager = BeanUtils.getBean(CpuCoreBindDaoManager.class);
        String operation = ContextUtils.getContextValue(ctx, ContextKey.CPU_BIND_CORE_OPERATE);

        // Operations are compared through the enum's toString. A null or other value matches
        // neither branch, which leaves only the unlock.
        if (BindCoreRequestType.OPERATE_CREATE.toString().equals(operation)) {
            // CPU_BIND_CORE_CONFIG_IDS is read here as one long, and only that single config is
            // deleted.
            Long configId = ContextUtils.getContextLongValue(ctx, ContextKey.CPU_BIND_CORE_CONFIG_IDS);
            cpuCoreBindDaoManager.deleteAllConfigByIds(Collections.singletonList(configId));
            log.info("Success to remove OB Proxy cpu bind core config, cluster:{}", clusterId);
        }

        if (BindCoreRequestType.OPERATE_UPDATE.toString().equals(operation)) {
            // One saved range string is applied to every OB_PROXY config of the cluster, so all of
            // them end up with the same range.
            String originalCpuCoreBindRanges = ContextUtils.getContextValue(ctx, ContextKey.CPU_BIND_CORE_ORIGIN_CONFIGS);
            List<CpuBindCoreConfigEntity> cpuBindCoreConfigEntities =
                    cpuCoreBindDaoManager.listCpuBindCoreConfigByClusterIdAndType(
                            clusterId, BindCoreTargetType.OB_PROXY.toString());
            cpuBindCoreConfigEntities
                    .forEach(config -> config.setCpuCoreBindRange(originalCpuCoreBindRanges));
            cpuCoreBindDaoManager.saveAllCpuBindCoreConfig(cpuBindCoreConfigEntities);
            log.info("Success restore original OB Proxy cpu bind core config, cluster:{}", clusterId);
        }

        // The unlock runs after either branch, and also when neither branch ran.
        Beans.obproxyDaoManager().updateObproxyClusterLockStatus(clusterId, ObproxyClusterLockStatus.UNLOCK);

        log.info("[PrepareBindCpuCoreForObProxyTask] rollback end, clusterId:{}", clusterId);

        return ctx;
    }

    @Override
    public void cancel() {}
}
