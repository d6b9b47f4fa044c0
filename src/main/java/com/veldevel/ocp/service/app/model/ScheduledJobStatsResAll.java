/*
 * Pairs one job's description with a list of statistics entries; each entry carries its own
 * serverId, so entries can differ by server.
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
public class ScheduledJobStatsResAll {
    
    private ScheduledJobInfo jobInfo;
    private List<ScheduledJobStats> jobStatsList;
}
