package com.veldevel.ocp.service.bindcpucore.service;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.service.bindcpucore.enums.BindCoreOperationType;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreConfigInfo;
import com.veldevel.ocp.service.bindcpucore.model.BindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ObBindCpuCoreRequest;
import com.veldevel.ocp.service.bindcpucore.model.ServerBindCoreState;
import com.veldevel.ocp.service.bindcpucore.model.SwitchBindCoreStateRequest;

import java.util.List;

/**
 * Core binding for ob clusters and ob_proxy. Create and modify return a TaskInstance. The append
 * methods only add sub tasks to the caller's builder, so the caller builds and runs the template.
 */
public interface CpuCoreBindService {

    TaskInstance createObCpuCoreBindConfig(Long clusterId, ObBindCpuCoreRequest request);

    TaskInstance modifyObCpuCoreBindConfig(Long clusterId, ObBindCpuCoreRequest request);

    List<BindCpuCoreConfigInfo> getObCpuCoreBindConfig(Long clusterId);

    /**
     * Applies the requested state to every listed server in one call and returns no task instance.
     */
    void batchSwitchBindCoreState(Long clusterId, SwitchBindCoreStateRequest request);

    TaskInstance createObProxyCpuCoreBindConfig(Long clusterId, BindCpuCoreRequest request);

    TaskInstance modifyObProxyCpuCoreBindConfig(Long clusterId, BindCpuCoreRequest request);

    BindCpuCoreConfigInfo getObProxyCpuCoreBindConfig(Long clusterId);

    List<ServerBindCoreState> getObServerBindCoreState(Long clusterId);

    List<ServerBindCoreState> getObProxyServerBindCoreState(Long clusterId);

    /**
     * Adds to the builder the sub tasks that apply operationType across the cluster using
     * cpuRange, starting from initContext.
     */
    void appendObCpuBindCoreSubTasks(Long targetClusterId, Context initContext,
            TemplateBuilder builder, BindCoreOperationType operationType, String cpuRange);

    /**
     * Appends the sub tasks that apply the core binding operation to the given ob servers.
     *
     * @param targetClusterId ob cluster id
     * @param initContext origin context
     * @param builder subTasks builder
     * @param targetServerIpList server ips
     * @param targetServerIdList server ids
     * @param operationType operation type
     */
    void appendObServerBindCoreSubTasks(Long targetClusterId, Context initContext,
            TemplateBuilder builder, List<String> targetServerIpList, List<Long> targetServerIdList,
            BindCoreOperationType operationType);

    /**
     * Appends the sub tasks that apply the core binding operation to the given ob_proxy servers.
     *
     * @param targetClusterId cluster id
     * @param initContext origin context
     * @param builder subTasks builder
     * @param proxyServerIdList ob_proxy server ids
     * @param operationType operation type
     */
    void appendObProxyServerBindCoreSubTasks(Long targetClusterId, Context initContext,
            TemplateBuilder builder, List<Long> proxyServerIdList,
            BindCoreOperationType operationType);
}
