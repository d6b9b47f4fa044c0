/*
 * Alarm statuses; ACTIVE is OcpAlarmService's default for an alarm without one.
 */
package com.veldevel.ocp.alarm.model;

public enum OcpAlarmStatus {
    ACTIVE
}
