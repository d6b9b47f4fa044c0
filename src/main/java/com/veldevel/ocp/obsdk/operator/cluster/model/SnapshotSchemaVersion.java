package com.veldevel.ocp.obsdk.operator.cluster.model;

import lombok.Data;

/**
 * Schema versions of a standby: the baseline it started from and the snapshot it has replayed.
 */
@Data
public class SnapshotSchemaVersion {

    private Long baselineSchemaVersion;
    private Long standbySnapshotSchemaVersion;
}
