/*
 * Starts an arbitration service process on a host through that host's agent. The caller's startup
 * parameters are merged with recommended values from the metadb, plus an optional monitor port.
 * The merged map is rendered into one option string and sent with the install and run paths, user,
 * address and port.
 */
package com.veldevel.ocp.service.ob;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationParameterEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationParameterRepository;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.StartObServerProcessArguments;
import com.veldevel.ocp.executor.model.ob.request.StartArbitrationServiceRequest;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ObOperationManager {

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    @Autowired
    private ArbitrationParameterRepository parameterRepository;

    /**
     * for install arbitration service;
     */
    public void startArbitrationProcess(StartArbitrationProcessParam param) {
        // The monitor port is put after the merge, so it overrides any prometheus_metrics_port
        // given or recommended.
        Map<String, String> startupParameters = fillRecommendParameterValue(param.getStartupParameters());
        if (param.getMonitorPort() != null) {
            startupParameters.put("prometheus_metrics_port", param.getMonitorPort().toString());
        }
        AgentExecutor agentExecutor = remoteExecutorFactory.createAgentExecutor(param.getHostId());
        String startupOption = ObStartupParameters.fromMap(startupParameters).toContextString();
        agentExecutor.startArbitrationServiceProcess(StartArbitrationServiceRequest.builder()
                .installPath(param.getInstallPath())
                .runUser(param.getRunUser())
                .runPath(param.getRunPath())
                .svrIp(param.getSvrIp())
                .ipAddressType(ObSdkUtils.versionAfter(param.getVersion(), "4.2.0.0") ?
                        StartObServerProcessArguments.IpAddressType.LOCAL_IP :
                        StartObServerProcessArguments.IpAddressType.DEVICE_NAME)
                .svrPort(param.getSvrPort())
                .startupOptionString(startupOption)
                .build());
    }

    /**
     * Works on a copy, so the caller's map is untouched, and null input gives an empty map. The
     * caller's values always win. A recommended value is added only when it is non-null and its
     * name is absent, e.g. a recommended "x" is skipped if the caller set "x".
     */
    private Map<String, String> fillRecommendParameterValue(Map<String, String> startupParameters) {
        Map<String, String> actualParameters = startupParameters == null ? new HashMap<>() : new HashMap<>(startupParameters);
        // Reads every arbitration parameter row on each call.
        List<ArbitrationParameterEntity> allParameters = parameterRepository.findAll();
        List<ArbitrationParameterEntity> addParameters = allParameters.stream().filter(p -> p.getRecommendValue() != null && !actualParameters.containsKey(p.getName())).collect(Collectors.toList());
        addParameters.forEach(p -> actualParameters.put(p.getName(), p.getRecommendValue()));
        return actualParameters;
    }

}
