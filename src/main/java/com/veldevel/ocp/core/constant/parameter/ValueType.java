package com.veldevel.ocp.core.constant.parameter;

/**
 * Type of the value of an agent configuration parameter; it decides how a new value is checked.
 */
public enum ValueType {
    INT,
    DOUBLE,
    BOOL,
    STRING,
}
