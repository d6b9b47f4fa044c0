/*
 * Enumerates the three component kinds, NUMBER, TEXT and SELECT, for template parameters.
 */
package com.veldevel.ocp.service.schedule.model;

public enum TaskTemplateParamComponentType {

    NUMBER,

    TEXT,

    SELECT
}
