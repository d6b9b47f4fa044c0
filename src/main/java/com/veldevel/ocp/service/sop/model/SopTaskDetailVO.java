/*
 * Gathers one SOP task's full detail into a single object: its type, target parameters and
 * operation objects, a nested target summary, the configured steps, and the creator and
 * timestamps. It also holds the display status and current execution ID. Lombok generates the
 * accessors, builder and constructors.
 */
package com.veldevel.ocp.service.sop.model;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Timestamps use OffsetDateTime, so each keeps its UTC offset. The generated equals and hashCode
 * compare every field, including the nested maps, list and summary.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SopTaskDetailVO {

    /**
     * SOP 任务 ID
     */
    private Long id;

    /**
     * 任务名称
     */
    private String name;

    /**
     * SOP 类型标识
     */
    private String sopType;

    /**
     * SOP 类型展示名称
     */
    private String sopTypeDisplayName;

    /**
     * 目标参数
     */
    private Map<String, Object> targetParam;

    /**
     * 操作对象
     */
    private Map<String, Object> operationObjects;

    /**
     * 目标摘要
     */
    private SopTargetSummaryVO targetSummary;

    /**
     * 步骤配置列表
     */
    private List<SopStepConfigVO> steps;

    /**
     * 任务备注
     */
    private String comments;

    /**
     * 创建人
     */
    private String creator;

    /**
     * 创建时间
     */
    private OffsetDateTime createTime;

    /**
     * 更新时间
     */
    private OffsetDateTime updateTime;

    /**
     * 展示状态
     */
    private String displayStatus;

    /**
     * 当前执行 ID
     */
    private Long currentExecutionId;

}
