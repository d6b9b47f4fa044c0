package com.veldevel.ocp.obops.parameter.param;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One database parameter by name and value.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ObParameterParam {

    private String name;

    private String value;
}
