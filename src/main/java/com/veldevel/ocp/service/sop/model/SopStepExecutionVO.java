/*
 * Holds the run state of one SOP step as a mutable Lombok bean with accessors, both constructors
 * and a builder.
 */
package com.veldevel.ocp.service.sop.model;

import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class SopStepExecutionVO {
    private Integer stepIndex;
    private String stepKey;
    private String stepName;
    private String status;
    private Boolean autoRun;
    /**
     * Values are typed as Object, so readers must cast each entry themselves.
     */
    private Map<String, Object> stepParam;
    private List<Long> taskInstanceIds;
    private Integer retryCount;
    private String errorMessage;
    /**
     * OffsetDateTime keeps each timestamp's UTC offset along with the instant.
     */
    private OffsetDateTime startTime;
    private OffsetDateTime finishTime;
}
