package com.veldevel.ocp.executor.internal.constant.enums;

/**
 * How a host is reached: over SSH, or through its agent over HTTP.
 */
public enum Protocol {
    SSH,
    HTTP,
}
