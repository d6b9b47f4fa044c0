package com.veldevel.ocp.core.constant.parameter;

/**
 * Agent module a configuration parameter belongs to; monagent parameters are named
 * "monagent.*".
 */
public enum ModuleName {
    MONAGENT,
}
