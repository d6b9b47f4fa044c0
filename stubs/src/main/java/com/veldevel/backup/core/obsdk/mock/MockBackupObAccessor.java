// Stand-in for the SDK's backup accessor on a live tenant: the tenant's destinations and backups kept in MockBackupClusters.
package com.veldevel.backup.core.obsdk.mock;

import com.veldevel.backup.core.obsdk.accessor.BackupAccessor;
import com.veldevel.backup.core.obsdk.accessor.BackupObAccessor;
import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * A full backup writes one backup set to the data destination and is done at once.
 */
public class MockBackupObAccessor implements BackupObAccessor {

    private final MockBackupClusters.TenantBackup tenant;

    public MockBackupObAccessor(ConnectProperties connectProperties) {
        this.tenant = MockBackupClusters.tenant(Objects.toString(connectProperties.getClusterName(), ""),
                Objects.toString(connectProperties.getTenantName(), ""));
    }

    @Override
    public BackupAccessor backup() {
        return new BackupAccessor() {
            @Override
            public Optional<String> getLogArchiveDest() {
                return Optional.ofNullable(StringUtils.trimToNull(tenant.getLogArchiveDest()));
            }

            @Override
            public void setLogArchiveDest(String dest) {
                if (tenant.isLogBackupDoing()) {
                    throw new IllegalStateException("log archive destination cannot change while log backup runs");
                }
                tenant.setLogArchiveDest(dest);
            }

            @Override
            public void startLogBackup() {
                String dest = getLogArchiveDest()
                        .orElseThrow(() -> new IllegalStateException("log archive destination not set"));
                tenant.setLogBackupDoing(true);
                MockBackupClusters.startLogArchive(dest, tenant);
            }

            @Override
            public void startFullBackup() {
                String dest = StringUtils.trimToNull(tenant.getDataBackupDest());
                if (dest == null) {
                    throw new IllegalStateException("data backup destination not set");
                }
                MockBackupClusters.BackupSet set = MockBackupClusters.newBackupSet(dest);
                tenant.setDoingBackupSet(set);
                set.setEndTime(OffsetDateTime.now());
                tenant.setDoingBackupSet(null);
            }

            @Override
            public Optional<ObDataBackupTask> getDoingDataBackupTask() {
                return tenant.getDoingBackupSet() == null ? Optional.empty() : Optional.of(new ObDataBackupTask());
            }
        };
    }
}
