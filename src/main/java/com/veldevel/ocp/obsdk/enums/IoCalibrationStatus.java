package com.veldevel.ocp.obsdk.enums;

/**
 * State of an IO calibration job.
 */
public enum IoCalibrationStatus {
    RUNNING,
    SUCCESS,
    FAILED,
    ;

    public boolean isSuccess() {
        return this == SUCCESS;
    }

    public boolean isFailed() {
        return this == FAILED;
    }
}
