/*
 * Bundles, for one server, a list of job descriptions with a list of job statistics; nothing here
 * links the two lists by index or key.
 */
package com.veldevel.ocp.service.app.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 定时任务执行统计
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ScheduledJobStatsRes {
    
    private String serverId;
    private List<ScheduledJobInfo> jobInfo;
    private List<ScheduledJobStats> jobStats;
}
