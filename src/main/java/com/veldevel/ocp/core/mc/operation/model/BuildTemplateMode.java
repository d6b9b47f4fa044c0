package com.veldevel.ocp.core.mc.operation.model;

/**
 * How the executor of a remote call builds the task it runs.
 */
public enum BuildTemplateMode {
    /**
     * From the subtask class names of {@link TemplateElements}.
     */
    MODE_TEMPLATE_ELEMENTS
}
