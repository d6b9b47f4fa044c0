package com.veldevel.ocp.core.task.common;

/**
 * How the copies of a split node run: all at once, or one after another in list order.
 */
public enum SplitMethod {
    PARALLEL,
    SERIAL
}
