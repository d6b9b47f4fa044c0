/*
 * Lombok-generated holder pairing an autoRun flag with a free-form step parameter map; fields stay
 * null unless set.
 */
package com.veldevel.ocp.service.sop.param;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UpdateExecutionStepParam {
    private Boolean autoRun;
    private Map<String, Object> stepParam;
}
