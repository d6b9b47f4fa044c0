// Stand-in for the backup side of the database clusters: backup destinations, backup jobs and restore requests kept in memory.
package com.veldevel.backup.core.obsdk.mock;

import com.veldevel.backup.core.obsdk.option.ObRestoreOption;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Data;

/**
 * Per tenant (cluster name and tenant name) its destinations and whether it archives its log; per
 * storage url (the destination without its access parameters) the data backup sets and the log
 * archive written there; per cluster the restores asked of it. Shared by every connection in the
 * JVM.
 */
public final class MockBackupClusters {

    private static final Map<String, TenantBackup> TENANTS = new ConcurrentHashMap<>();
    private static final Map<String, List<BackupSet>> BACKUP_SETS = new ConcurrentHashMap<>();
    private static final Map<String, LogArchive> LOG_ARCHIVES = new ConcurrentHashMap<>();
    private static final Map<String, List<ObRestoreOption>> RESTORES = new ConcurrentHashMap<>();
    private static final AtomicLong BACKUP_SET_ID = new AtomicLong(1);

    private MockBackupClusters() {}

    public static TenantBackup tenant(String clusterName, String tenantName) {
        return TENANTS.computeIfAbsent(clusterName + "|" + tenantName, k -> new TenantBackup());
    }

    public static List<BackupSet> backupSets(String dest) {
        return BACKUP_SETS.computeIfAbsent(storageUrl(dest), k -> new ArrayList<>());
    }

    public static LogArchive logArchive(String dest) {
        return LOG_ARCHIVES.get(storageUrl(dest));
    }

    public static void startLogArchive(String dest, TenantBackup writer) {
        LOG_ARCHIVES.computeIfAbsent(storageUrl(dest), k -> new LogArchive(OffsetDateTime.now(), writer));
    }

    public static BackupSet newBackupSet(String dest) {
        BackupSet set = new BackupSet();
        set.setId(BACKUP_SET_ID.getAndIncrement());
        set.setStartTime(OffsetDateTime.now());
        List<BackupSet> sets = backupSets(dest);
        synchronized (sets) {
            sets.add(set);
        }
        return set;
    }

    public static List<ObRestoreOption> restores(String clusterName) {
        return RESTORES.computeIfAbsent(clusterName, k -> new ArrayList<>());
    }

    private static String storageUrl(String dest) {
        int query = dest.indexOf('?');
        return query < 0 ? dest : dest.substring(0, query);
    }

    @Data
    public static class TenantBackup {
        private String dataBackupDest;
        private String logArchiveDest;
        private boolean logBackupDoing;
        private BackupSet doingBackupSet;
    }

    /**
     * A backup set is doing until it has an end time.
     */
    @Data
    public static class BackupSet {
        private Long id;
        private OffsetDateTime startTime;
        private OffsetDateTime endTime;
    }

    /**
     * The log at a destination from startTime on; archived up to now while its writer archives,
     * without a checkpoint otherwise.
     */
    @Data
    public static class LogArchive {
        private final OffsetDateTime startTime;
        private final TenantBackup writer;

        public OffsetDateTime getCheckpointTime() {
            return writer.isLogBackupDoing() ? OffsetDateTime.now() : null;
        }
    }
}
