/*
 * Sets system variables of a tenant through an accessor created for that tenant.
 */
package com.veldevel.ocp.obops.parameter;

import com.veldevel.ocp.obsdk.accessor.variable.model.SetVariableInput;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * System variables of tenants.
 */
@Slf4j
@Service
public class ObSystemVariableService {

    @Autowired
    private ObAccessorFactory obAccessorFactory;

    public void setVariables(Long tenantId, List<SetVariableInput> inputs) {
        // The names are logged only after the accessor's call returns, so a failing call logs
        // nothing here.
        obAccessorFactory.createObAccessor(tenantId).variable().setVariables(inputs);
        log.info("variables of tenant {} set: {}", tenantId, inputs.stream().map(SetVariableInput::getName).toList());
    }
}
