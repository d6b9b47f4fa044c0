package com.veldevel.ocp.core.mc.operation.model;

import com.veldevel.ocp.core.task.common.SplitMethod;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One node of a template sent to another instance: the subtask by class name, created there through
 * its no-arg constructor.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class TemplateElement {
    private String taskClassName;
    private String splitKey;
    @Builder.Default
    private SplitMethod splitMethod = SplitMethod.PARALLEL;

    public TemplateElement(String taskClassName) {
        this(taskClassName, null, SplitMethod.PARALLEL);
    }
}
