/*
 * Wraps a subtask's execution log text in one field, serialized to JSON under the key "log".
 */
package com.veldevel.ocp.service.task.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class SubtaskLog {

    @Schema(description = "子任务执行的日志.")
    @JsonProperty("log")
    private String log;
}
