/*
 * Kinds of resource a schedule can target; the registry keys templates by them.
 */
package com.veldevel.ocp.service.schedule.model;

/**
 * @Description: 调度资源类型
 */
public enum ScheduleResourceType {
    TENANT,
    DATABASE,
    TABLE
}
