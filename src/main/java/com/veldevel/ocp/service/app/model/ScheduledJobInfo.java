package com.veldevel.ocp.service.app.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A scheduled job as its runner describes it.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledJobInfo {
    private String jobId;
    private String jobName;
}
