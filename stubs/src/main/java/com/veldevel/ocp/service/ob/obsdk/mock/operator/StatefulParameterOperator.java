// Stand-in for the SDK's parameter operator: the first commit's MockParameterOperator, with the parameters that are set kept in memory per cluster.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * A cluster starts with leader switching on and upgrade mode off; a parameter that was never set
 * reads as MockParameterOperator answers it.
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
        String value = clusterParameters().get(name);
        if (value == null) {
            return super.getClusterParameter(name);
        }
        ObParameter parameter = new ObParameter();
        parameter.setName(name);
        parameter.setValue(value);
        parameter.setSvrIp("1.1.1.1");
        return List.of(parameter);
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
