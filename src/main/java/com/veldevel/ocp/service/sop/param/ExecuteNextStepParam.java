/*
 * Lombok-generated holder that selects a step by index, plus a confirmation flag that may be null.
 */
package com.veldevel.ocp.service.sop.param;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ExecuteNextStepParam {
    private Integer stepIndex;
    private Boolean confirmed;
}
