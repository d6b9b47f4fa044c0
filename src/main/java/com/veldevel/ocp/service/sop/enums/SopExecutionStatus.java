/*
 * States of an SOP execution, from not started through running to failed or completed.
 */
package com.veldevel.ocp.service.sop.enums;

public enum SopExecutionStatus {
    NOT_STARTED,
    WAITING_CONFIRM,
    RUNNING,
    FAILED,
    COMPLETED
}
