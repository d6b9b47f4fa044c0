/*
 * Binds or unbinds the CPU cores of an OB or OB proxy process through the agent on its host. For
 * binding, the stored state for the server and config is looked up first: a disabled one stops the
 * run with null, and any other one is deleted and replaced by a fresh entity. The agent then finds
 * the process id by SQL port and receives a bind request with the config's core range, and its
 * enabled flag goes into the entity, which is returned without being saved here. Unbinding finds
 * the pid the same way, sends no range, and logs failures instead of throwing.
 */
package com.veldevel.ocp.service.bindcpucore.handler;

import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreConfigEntity;
import com.veldevel.ocp.core.metadb.repo.bindCpuCore.CpuBindCoreServerStateEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.compute.BindCpuCoreResult;
import com.veldevel.ocp.executor.model.compute.request.BindCpuCoreConfigRequest;
import com.veldevel.ocp.executor.model.obproxy.request.ObproxyProcessInfoRequest;
import com.veldevel.ocp.service.bindcpucore.dao.CpuCoreBindDaoManager;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreOperationType;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreTargetType;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BindCpuCoreOperationHandler {

    public CpuBindCoreServerStateEntity bindServerCpuCoreProcess(CpuBindCoreConfigEntity cpuBindCoreConfig,
        Long serverId, String serverIp, Long hostId, int sqlPort, BindCoreTargetType targetType) {

        CpuBindCoreServerStateEntity serverState = initializeServerState(cpuBindCoreConfig, serverId, serverIp);
        // Null means a disabled state already exists for this server and config, so no bind is
        // attempted.
        if (serverState == null) {
            return null;
        }
        try {
            BindCpuCoreResult bindCpuCoreResult = getBindCpuCoreResult(cpuBindCoreConfig, hostId, sqlPort, targetType);
            serverState.setEnabled(bindCpuCoreResult.getEnabled());
        } catch (Exception e) {
            // Any failure, from creating the agent executor to the bind call, is recorded as not
            // enabled rather than thrown, so the caller still gets an entity.
            serverState.setEnabled(false);
            log.error("Create bind core server status failed, serverId: {}, exception:{}", serverId, e);
        }
        return serverState;
    }

    private static BindCpuCoreResult getBindCpuCoreResult(CpuBindCoreConfigEntity cpuBindCoreConfig, Long hostId,
        int sqlPort, BindCoreTargetType targetType) {
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        ObproxyProcessInfoRequest request =
            ObproxyProcessInfoRequest.builder().sqlPort(sqlPort).build();
        // If targetType is neither OB nor OB_PROXY, for example null, pid stays 0 and is sent as
        // is.
        int pid = 0;
        if (BindCoreTargetType.OB.equals(targetType)) {
            pid = agentExecutor.getObProcessInfo(request).getPid();
        }
        if (BindCoreTargetType.OB_PROXY.equals(targetType)) {
            pid = agentExecutor.getObproxyProcessInfo(request).getPid();
        }
        return agentExecutor.bindCpuCore(BindCpuCoreConfigRequest.builder()
            .pid(pid)
            .cpuCoreBindRange(cpuBindCoreConfig.getCpuCoreBindRange())
            .bindOperation(BindCoreOperationType.BIND.toString()).build());
    }

    public void unbindObServerCpuCoreProcess(ObServerEntity obServerEntity) {
        try {
            unbindServerCpuCore(obServerEntity.getHostId(), obServerEntity.getSqlPort(), BindCoreTargetType.OB);
        } catch (Exception e) {
            log.error("Failed to unbind cpu core for OB server ID: {}, e: {}", obServerEntity.getId(), e);
        }
    }

    public void unbindObProxyServerCpuCoreProcess(ObproxyServerEntity obproxyServerEntity) {
        try {
            unbindServerCpuCore(obproxyServerEntity.getHostId(), obproxyServerEntity.getSqlPort(),
                BindCoreTargetType.OB_PROXY);
        } catch (Exception e) {
            log.error("Failed to unbind cpu core for OB Proxy server ID: {}, e: {}",
                obproxyServerEntity.getId(), e);
        }
    }

    private static void unbindServerCpuCore(Long hostId, Integer sqlPort, BindCoreTargetType targetType) {
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(hostId);
        ObproxyProcessInfoRequest request = ObproxyProcessInfoRequest.builder().sqlPort(sqlPort).build();
        // Here any target other than OB_PROXY, null included, is looked up as an OB process.
        Integer pid = BindCoreTargetType.OB_PROXY.equals(targetType)
            ? agentExecutor.getObproxyProcessInfo(request).getPid() : agentExecutor.getObProcessInfo(request).getPid();
        // Only the pid and "unbind" are sent, with no core range, and the agent's result is
        // discarded.
        agentExecutor.bindCpuCore(BindCpuCoreConfigRequest.builder()
            .pid(pid)
            .bindOperation(BindCoreOperationType.UNBIND.toString())
            .build());
    }

    private CpuBindCoreServerStateEntity initializeServerState(CpuBindCoreConfigEntity cpuBindCoreConfig,
            Long serverId, String serverIp) {
        // The DAO is fetched from the application context on every call rather than held in a
        // field.
        CpuCoreBindDaoManager cpuCoreBindDaoManager = BeanUtils.getBean(CpuCoreBindDaoManager.class);

        Optional<CpuBindCoreServerStateEntity> existingEntity =
                cpuCoreBindDaoManager.findByServerIdAndConfigId(serverId, cpuBindCoreConfig.getId());

        // a state that was explicitly disabled is left untouched
        if (existingEntity.isPresent() && Boolean.FALSE.equals(existingEntity.get().getEnabled())) {
            return null;
        }
        // The old state is deleted before the bind runs, so it is gone even if the bind later
        // fails.
        existingEntity.ifPresent(entity -> cpuCoreBindDaoManager.deleteAllStatus(Collections.singletonList(entity)));

        // The id and enabled flag are left unset here; enabled is filled in by
        // bindServerCpuCoreProcess.
        CpuBindCoreServerStateEntity serverState = new CpuBindCoreServerStateEntity();
        serverState.setConfigId(cpuBindCoreConfig.getId());
        serverState.setServerId(serverId);
        serverState.setServerIp(serverIp);
        return serverState;
    }
}
