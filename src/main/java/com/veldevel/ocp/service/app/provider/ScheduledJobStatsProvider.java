/*
 * Gives two list views of scheduled jobs through separate calls: one returns job info and the
 * other job statistics.
 */
package com.veldevel.ocp.service.app.provider;

import com.veldevel.ocp.service.app.model.ScheduledJobInfo;
import com.veldevel.ocp.service.app.model.ScheduledJobStats;

import java.util.List;

public interface ScheduledJobStatsProvider {

    List<ScheduledJobInfo> getAllJobInfo();

    List<ScheduledJobStats> getAllJobStats();

}
