/*
 * States a single SOP step can hold: pending, running, successful or failed.
 */
package com.veldevel.ocp.service.sop.enums;

public enum SopStepStatus {
    PENDING,
    RUNNING,
    SUCCESSFUL,
    FAILED,
}
