/*
 * Lombok-generated holder for the inputs that create an SOP task, including free-form target
 * parameters and per-step settings; toBuilder lets callers copy an instance and change some
 * fields.
 */
package com.veldevel.ocp.service.sop.param;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
public class CreateSopTaskParam {
    private String name;
    private String sopType;
    private Map<String, Object> targetParam;
    private List<SopStepParam> steps;
    private String comments;
    /**
     * Boxed, so an unset value stays null rather than false.
     */
    private Boolean startNow;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SopStepParam {
        private Integer stepIndex;
        private String stepKey;
        private Boolean autoRun;
        private Boolean enabled;
    }
}
