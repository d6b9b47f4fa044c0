package com.veldevel.ocp.core.task.common;

import com.veldevel.ocp.core.i18n.ErrorCode;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * What a failed subtask's exception was found to mean.
 */
@Getter
@Builder
@ToString
public class TaskFailureAnalysis {
    private final String exceptionName;
    private final ErrorCode errorCode;
    private final Object[] args;
    private final String diagnosisMessage;
}
