package com.veldevel.ocp.service.sop.model;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * @see SopTaskDetailVO
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SopTargetSummaryVO {

    /**
     * 展示用文案
     */
    private String displayText;

    /**
     * 目标对象类型
     */
    private String kind;

    /**
     * 目标对象的基础信息
     */
    private List<Map<String, String>> details;
}
