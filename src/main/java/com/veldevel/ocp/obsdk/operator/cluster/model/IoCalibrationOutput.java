package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.math.BigDecimal;

import lombok.Data;

/**
 * One measured stair of an IO calibration: READ or WRITE of a block size.
 */
@Data
public class IoCalibrationOutput {

    private String mode;
    private Long size;
    private BigDecimal iops;
    private BigDecimal latency;
}
