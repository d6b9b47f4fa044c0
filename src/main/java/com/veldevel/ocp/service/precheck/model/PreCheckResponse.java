/*
 * Response for one pre-check run, identified by checkId and scenario, with the per-item results
 * split into synchronous and asynchronous lists.
 */
package com.veldevel.ocp.service.precheck.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Data;

@Data
public class PreCheckResponse {

    @Schema(description = "checkId，预检查ID")
    private String checkId;

    @Schema(description = "预检查场景")
    private String scenario;

    @Schema(description = "同步预检查项列表")
    private List<PreCheckExecuteResult> syncCheckItems;

    @Schema(description = "异步预检查项列表")
    private List<PreCheckExecuteResult> asyncCheckItems;
}
