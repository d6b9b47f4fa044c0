/*
 * Method-less marker type implemented by each kind of schedule resource parameter.
 */
package com.veldevel.ocp.service.schedule.model;

public interface ScheduleResourceParam {

}
