/*
 * Single check run on a task's parameters, registered per template name.
 */
package com.veldevel.ocp.service.schedule;

import com.veldevel.ocp.service.schedule.model.ScheduleTaskParam;

@FunctionalInterface
public interface ScheduleTemplateValidator {
    void validate(ScheduleTaskParam taskParam);
}
