/*
 * Carries the details of one subtask failure for the API schema; it is built with the Lombok
 * builder and can be edited afterwards through setters.
 */
package com.veldevel.ocp.service.task.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

@Builder
@Getter
@Setter
@Schema(description = "子任务失败信息")
public class SubtaskFailedRecord {
    @Schema(description = "错误码")
    private String errorCode;
    /**
     * Boxed, so it stays null when the builder never sets it.
     */
    @Schema(description = "运行次数")
    private Integer runTime;
    @Schema(description = "错误信息")
    private String content;
    @Schema(description = "错误原因")
    private String reason;
    @Schema(description = "解决方案")
    private String action;
}
