/*
 * Carries the outcome of one pre-check item as a status plus failure causes. Both factories set
 * only the status and causes, so the item name and key stay null until the caller fills them in.
 */
package com.veldevel.ocp.service.precheck.model;

import com.veldevel.ocp.core.model.precheck.PreCheckFailedCause;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PreCheckExecuteResult {

    @Schema(description = "预检查项名称（根据 locale 决定展示语种）")
    private String itemName;

    @Schema(description = "预检查项唯一标识")
    private String itemKey;

    @Schema(description = "执行状态")
    private PreCheckStatus status;

    @Schema(description = "失败原因列表")
    private List<PreCheckFailedCause> failedCauseList;

    /**
     * The status is passed in rather than fixed, so this one factory serves any non-passing status
     * the caller picks.
     */
    public static PreCheckExecuteResult failedResult(PreCheckStatus unpassStatus, List<PreCheckFailedCause> failedCauses) {
        return PreCheckExecuteResult.builder().status(unpassStatus).failedCauseList(failedCauses).build();
    }

    public static PreCheckExecuteResult passedResult() {
        return PreCheckExecuteResult.builder().status(PreCheckStatus.PASSED).build();
    }

}
