package com.veldevel.ocp.obsdk.operator;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;

import java.util.List;

/**
 * Reads and sets cluster and tenant parameters. Reads give one entry per server.
 */
public interface ParameterOperator {

    List<ObParameter> getClusterParameter(String name);

    List<ObParameter> getHiddenClusterParameter(String name);

    List<ObTenantParameter> listTenantParameters(String parameterName);

    List<ObTenantParameter> listTenantParameters(Long obTenantId, String parameterName);

    List<ObTenantParameter> getHiddenTenantParameter(String name);

    void setClusterParameter(SetObParameter input);

    /**
     * Sets a cluster parameter to the text of the value (true, 1073741824, "8G", ...).
     */
    default void setClusterParameter(String name, Object value) {
        setClusterParameter(SetObParameter.builder().name(name).value(String.valueOf(value)).build());
    }

    void setTenantParameter(SetObParameter input);

    void setTenantParameter(SetObParameter input, Long timeoutSeconds);
}
