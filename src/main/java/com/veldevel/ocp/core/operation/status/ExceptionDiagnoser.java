package com.veldevel.ocp.core.operation.status;

import java.util.Optional;

/**
 * Explains exceptions of one class (its main exception class), e.g. for a failed subtask.
 */
public interface ExceptionDiagnoser {

    Class<? extends Throwable> getMainExceptionClass();

    /**
     * Empty when nothing is known about this exception.
     */
    Optional<? extends ExceptionDiagnosis> diagnose(Throwable e);
}
