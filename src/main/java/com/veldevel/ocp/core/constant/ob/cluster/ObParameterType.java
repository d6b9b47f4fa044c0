package com.veldevel.ocp.core.constant.ob.cluster;

/**
 * Data type of a database parameter. CAPACITY values carry a unit, such as "8G".
 */
public enum ObParameterType {
    INT,
    DOUBLE,
    BOOL,
    STRING,
    CAPACITY,
    TIME,
}
