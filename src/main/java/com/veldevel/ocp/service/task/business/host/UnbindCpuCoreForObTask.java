/*
 * Reads the config ids from the context and loads the server states bound under them. It runs the
 * inherited unbind process for each state's server, and only after that deletes the states and
 * then the configs. The order matters: the states are what locate the servers, so deleting them
 * first would leave nothing to unbind.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.handler.BindCpuCoreOperationHandler;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Unbinds the servers bound under the configs named in CPU_BIND_CORE_CONFIG_IDS_TO_DELETE (the zones
 * left out of an update), then deletes their states and the configs.
 */
@Slf4j
public class UnbindCpuCoreForObTask extends BindCpuCoreOperationHandler implements Subtask {

    @Override
    public String getName() {
        return "Unbind cpu core config for OB";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        List<Long> configIds = ContextUtils.getContextLongList(ctx, ContextKey.CPU_BIND_CORE_CONFIG_IDS_TO_DELETE);
        log.info("[UnbindCpuCoreForObTask] started, configIds:{}", configIds);
        // Null and empty both return at once, so no DAO is fetched and nothing is deleted.
        if (configIds == null || configIds.isEmpty()) {
            return ctx;
        }
        CpuCoreBindDaoManager cpuCoreBindDaoManager = BeanUtils.getBean(CpuCoreBindDaoManager.class);
        List<CpuBindCoreServerStateEntity> states = cpuCoreBindDaoManager.getStateListByConfigIdIn(configIds);
        // Each server is looked up per state. If a lookup or an unbind throws, the run ends before
        // any deletion, so states and configs stay in place.
        states.forEach(state -> unbindObServerCpuCoreProcess(
                Beans.clusterDaoManager().nullSafeGetServer(state.getServerId())));
        // Deletes exactly the states and ids read above, not the result of a fresh query.
        cpuCoreBindDaoManager.deleteAllStatus(states);
        cpuCoreBindDaoManager.deleteAllConfigByIds(configIds);
        log.info("[UnbindCpuCoreForObTask] completed");
        return ctx;
    }

    /**
     * The configs are restored by the rollback of PrepareBindCpuCoreForObTask.
     */
    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
