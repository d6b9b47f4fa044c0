package com.veldevel.backup.core.obsdk.option;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A physical restore of a tenant from another tenant's backups into a new tenant of the cluster.
 * backupDestination is the data and the log destination joined by a comma.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRestoreOption {
    private Long restoreJobId;
    private String backupClusterName;
    private Long backupObClusterId;
    private String sourceTenantName;
    private String destinationTenantName;
    private String locality;
    private String primaryZone;
    private String resourcePoolList;
    @ToString.Exclude
    private String backupDestination;
    @ToString.Exclude
    private String dataBackupDestination;
    @ToString.Exclude
    private String logArchiveDestination;
    private OffsetDateTime restoreOffsetDateTime;
    private String backupKeyPath;
    @ToString.Exclude
    private String backupPassword;
    private String description;
}
