/*
 * Name and value of one variable, built through the Lombok builder.
 */
package com.veldevel.ocp.obsdk.accessor.variable.model;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SetVariableInput {

    private String name;
    private String value;
}
