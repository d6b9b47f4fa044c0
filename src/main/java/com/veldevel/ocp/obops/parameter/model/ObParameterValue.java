package com.veldevel.ocp.obops.parameter.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The values a parameter has on the servers of a cluster, each value once.
 */
@Data
@AllArgsConstructor
public class ObParameterValue {
    private String name;
    private List<String> values;

    /**
     * The value of the first server; servers normally agree.
     */
    public String getOneValue() {
        return values.isEmpty() ? null : values.get(0);
    }
}
