package com.veldevel.ocp.obsdk.accessor;

import com.veldevel.ocp.obsdk.accessor.variable.model.ObTenantVariable;
import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;

import java.util.List;

/**
 * System variables of one tenant.
 */
public interface VariableAccessor {

    /**
     * The variables among the names that exist.
     */
    List<ObTenantVariable> showVariables(List<String> names);

    void setVariables(List<SetVariableInput> inputs);
}
