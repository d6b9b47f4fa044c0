package com.veldevel.ocp.executor.model.ob;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One step of a disk bench: mode 0 reads, 1 writes; size is the block size in bytes, latency in
 * microseconds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IoBenchStair {

    private long mode;

    private long size;

    private double iops;

    private double latency;

    /**
     * "mode:size:latency:iops", e.g. "read:16384:200:50000", with the numbers rounded.
     */
    public String toIoCalibrationInfo() {
        return String.format("%s:%d:%d:%d", mode == 0 ? "read" : "write", size, Math.round(latency),
                Math.round(iops));
    }
}
