/*
 * Implements ParameterOperator in memory. Reads return empty lists or null, except
 * getClusterParameter, which is the only method with logic and gives fixed values for two names.
 * Every write method has an empty body, so set and update calls never change what later reads
 * return.
 */
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MockParameterOperator implements ParameterOperator {

    public List<ObParameter> listClusterParameters() {
        return Collections.emptyList();
    }

    public List<ObParameter> listClusterParametersLike(String like) {
        return Collections.emptyList();
    }

    @Override
    public List<ObParameter> getClusterParameter(String name) {
        // StringUtils.equals is null-safe, so a null name skips both special cases and falls
        // through to the generic entry, whose name is then null.
        if (StringUtils.equals(name, "cluster_id")) {
            ObParameter obParameter = new ObParameter();
            obParameter.setName(name);
            // The values 1 and cluster1 match the id and name that MockClusterOperator.getCluster
            // returns.
            obParameter.setValue("1");
            return Collections.singletonList(obParameter);
        }
        if (StringUtils.equals(name, "cluster")) {
            ObParameter obParameter = new ObParameter();
            obParameter.setName(name);
            obParameter.setValue("cluster1");
            return Collections.singletonList(obParameter);
        }
        // Any other name yields one entry carrying that name, the literal value "value" and server
        // address 1.1.1.1. Only this fallback sets an address.
        ObParameter obParameter = new ObParameter();
        obParameter.setName(name);
        obParameter.setValue("value");
        obParameter.setSvrIp("1.1.1.1");
        return Collections.singletonList(obParameter);
    }

    @Override
    public List<ObParameter> getHiddenClusterParameter(String name) {
        // Hidden cluster and tenant parameter lookups and tenant parameter listings find nothing
        // for any argument.
        return Collections.emptyList();
    }

    public List<ObTenantParameter> listTenantParameters() {
        return Collections.emptyList();
    }

    @Override
    public List<ObTenantParameter> listTenantParameters(String parameterName) {
        return Collections.emptyList();
    }

    @Override
    public List<ObTenantParameter> getHiddenTenantParameter(String name) {
        return Collections.emptyList();
    }

    @Override
    public void setClusterParameter(SetObParameter input) {}

    @Override
    public void setTenantParameter(SetObParameter input) {}

    @Override
    public void setTenantParameter(SetObParameter input, Long timeoutSeconds) {}

    public String getSysParamValue(String param) {
        // Returns null for every parameter, and updateSysParamValue below stores nothing, so an
        // update is never visible here.
        return null;
    }

    public void updateSysParamValue(String value, String param) {

    }

    /**
     * Returns an empty list, as the other listTenantParameters overloads do.
     */
    @Override
    public List<ObTenantParameter> listTenantParameters(Long obTenantId, String parameterName){
        return Collections.emptyList();
    }
}
