package com.veldevel.ocp.obsdk.operator.tenant.model;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A log position and the time it stands for, in microseconds since epoch.
 */
@Data
@AllArgsConstructor
public class ScnWithTimestamp {

    private Long scn;
    private Long timestampUsec;
}
