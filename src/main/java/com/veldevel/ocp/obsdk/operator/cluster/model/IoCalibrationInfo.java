package com.veldevel.ocp.obsdk.operator.cluster.model;

import com.veldevel.ocp.obsdk.enums.IoCalibrationStatus;

import lombok.Data;

/**
 * State of the IO calibration job of one server.
 */
@Data
public class IoCalibrationInfo {

    private IoCalibrationStatus status;
}
