/*
 * Detail view of one SOP execution with its step views. The step service builds it through the
 * detail assembler from the execution and its rows in ascending step order.
 */
package com.veldevel.ocp.service.sop.model;

import java.time.OffsetDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SopExecutionDetailVO {
    private Long id;
    private Long sopTaskId;
    private String status;
    private String displayStatus;
    private Integer currentStepIndex;
    private Integer totalSteps;
    private String executor;
    private OffsetDateTime startTime;
    private OffsetDateTime finishTime;
    private List<SopStepExecutionVO> steps;
}
