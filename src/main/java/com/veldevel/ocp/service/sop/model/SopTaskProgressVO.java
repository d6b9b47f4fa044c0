/*
 * Carries a task's step progress: completed and total step counts alongside per-step entries.
 */
package com.veldevel.ocp.service.sop.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SopTaskProgressVO {
    /**
     * Counts are Integer, so they can be null when unset.
     */
    private Integer completedSteps;
    private Integer totalSteps;
    private List<SopStepProgressVO> steps;
}
