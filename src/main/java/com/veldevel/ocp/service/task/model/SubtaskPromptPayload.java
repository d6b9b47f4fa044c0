/*
 * Carries the details of a failed subtask as a PromptPayload: a query plus fields that are each
 * tagged through @PromptAttribute with a key name, and a fixed prompt type.
 */
package com.veldevel.ocp.service.task.model;

import com.veldevel.ocp.ai.model.analyze.PromptAttribute;
import com.veldevel.ocp.ai.model.analyze.PromptPayload;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SubtaskPromptPayload implements PromptPayload {
    private String query;

    @PromptAttribute("TASK_NAME")
    private String taskName;

    @PromptAttribute("SUBTASK_NAME")
    private String subtaskName;

    @PromptAttribute("TARGET_TYPE")
    private String targetType;

    @PromptAttribute("TARGET")
    private String target;

    @PromptAttribute("EXCEPTION_TYPE")
    private String exceptionType;

    @PromptAttribute("ERROR_CODE")
    private String errorCode;

    @PromptAttribute("ERROR_MESSAGE")
    private String errorMessage;

    @PromptAttribute("DIAGNOSIS_MESSAGE")
    private String diagnosisMessage;

    public SubtaskPromptPayload(String query) {
        this.query = query;
    }

    /**
     * Returns a constant, so every instance reports FAILED_SUBTASK whatever its field values are.
     */
    public String getPromptType() {
        return "FAILED_SUBTASK";
    }

    public String getQuery() {
        return query;
    }
}
