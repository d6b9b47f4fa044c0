/*
 * Carries one SOP step's progress for display: its position, key, name, status, and whether it
 * runs automatically and can be edited.
 */
package com.veldevel.ocp.service.sop.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Every field is a boxed type with no builder default, so a field left unset (such as autoRun)
 * stays null rather than false.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SopStepProgressVO {

    /**
     * 步骤顺序
     */
    private Integer stepIndex;

    /**
     * 步骤标识
     */
    private String stepKey;

    /**
     * 步骤名称
     */
    private String stepName;

    /**
     * 步骤状态
     */
    private String status;

    /**
     * 是否自动执行
     */
    private Boolean autoRun;

    /**
     * 是否可编辑
     */
    private Boolean editable;
}
