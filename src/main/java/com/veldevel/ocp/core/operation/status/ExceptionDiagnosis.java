package com.veldevel.ocp.core.operation.status;

import com.veldevel.ocp.core.i18n.ErrorCode;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * What an exception was found to mean: an error code with its arguments, and a message.
 */
@Getter
@AllArgsConstructor
@ToString
public class ExceptionDiagnosis {
    private final ErrorCode errorCode;
    private final Object[] args;
    private final String diagnosisMessage;
}
