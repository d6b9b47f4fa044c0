/*
 * Holds a scheduled-task template's code, name, description and parameter list, with Lombok
 * generating accessors, equals, hashCode, a builder, and both no-argument and all-argument
 * constructors.
 */
package com.veldevel.ocp.service.schedule.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TaskTemplate {

    @Schema(description = "定时任务模板code")
    private String code;

    @Schema(description = "定时任务模板名称、国际化")
    private String templateName;

    @Schema(description = "定时任务模板描述、国际化")
    private String templateDescription;

    @Schema(description = "定时任务模板参数")
    List<TaskTemplateParameter> taskTemplateParameters;
}
