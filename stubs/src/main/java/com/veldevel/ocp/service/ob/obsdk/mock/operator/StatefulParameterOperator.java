// Stand-in for the SDK's parameter operator: the first commit's MockParameterOperator, with the parameters that are set kept in memory per cluster, answered by each of the cluster's servers, and the cluster's root servers as its rootservice_list.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A cluster starts with leader switching on and upgrade mode off; its rootservice_list is its root
 * servers (the first server of each zone, "ip:rpc port:sql port" joined by ";") until set; another
 * parameter that was never set reads as MockParameterOperator answers it.
 */
public class StatefulParameterOperator extends MockParameterOperator {

    private static final Map<String, Map<String, String>> CLUSTER_PARAMETERS = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, Map<String, String>>> TENANT_PARAMETERS = new ConcurrentHashMap<>();

    private final String clusterKey;

    public StatefulParameterOperator(String clusterKey) {
        this.clusterKey = clusterKey;
    }

    private Map<String, String> clusterParameters() {
        return CLUSTER_PARAMETERS.computeIfAbsent(clusterKey, k -> {
            Map<String, String> defaults = new ConcurrentHashMap<>();
            defaults.put("enable_auto_leader_switch", "True");
            defaults.put("enable_upgrade_mode", "False");
            return defaults;
        });
    }

    private Map<String, String> tenantParameters(String name) {
        return TENANT_PARAMETERS.computeIfAbsent(clusterKey, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    @Override
    public List<ObParameter> getClusterParameter(String name) {
        List<ObServer> servers = new MockTopologyClusterOperator(clusterKey).listServers();
        String value = clusterParameters().get(name);
        if (value == null && "rootservice_list".equals(name)) {
            Map<String, String> rootServers = new LinkedHashMap<>();
            servers.forEach(s -> rootServers.putIfAbsent(s.getZone(),
                    s.getSvrIp() + ":" + s.getSvrPort() + ":" + s.getInnerPort()));
            value = String.join(";", rootServers.values());
        }
        if (value == null) {
            return super.getClusterParameter(name);
        }
        List<ObParameter> parameters = new ArrayList<>();
        for (ObServer server : servers) {
            ObParameter parameter = new ObParameter();
            parameter.setName(name);
            parameter.setValue(value);
            parameter.setSvrIp(server.getSvrIp());
            parameters.add(parameter);
        }
        return parameters;
    }

    @Override
    public void setClusterParameter(SetObParameter input) {
        clusterParameters().put(input.getName(), input.getValue());
    }

    @Override
    public List<ObTenantParameter> listTenantParameters(String parameterName) {
        return tenantParameters(parameterName).entrySet().stream().map(e -> {
            ObTenantParameter parameter = new ObTenantParameter();
            parameter.setTenantName(e.getKey());
            parameter.setValue(e.getValue());
            return parameter;
        }).collect(Collectors.toList());
    }

    @Override
    public void setTenantParameter(SetObParameter input) {
        tenantParameters(input.getName()).put(input.getTenant(), input.getValue());
    }

    @Override
    public void setTenantParameter(SetObParameter input, Long timeoutSeconds) {
        setTenantParameter(input);
    }
}
