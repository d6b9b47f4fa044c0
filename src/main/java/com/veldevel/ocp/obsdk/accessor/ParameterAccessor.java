/*
 * Reads and writes tenant parameters by name; the reads return lists because each server reports
 * its own value.
 */
package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;

import java.util.List;

/**
 * Parameters of one tenant, one entry per server.
 */
public interface ParameterAccessor {

    List<ObParameter> getParameter(String name);

    List<ObParameter> getHiddenParameter(String name);

    void setParameter(String name, String value);

    void setParameter(SetObParameter input);
}
