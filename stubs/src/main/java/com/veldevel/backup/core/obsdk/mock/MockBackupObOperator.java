// Stand-in for the SDK's backup operator on a live cluster: reads the backups in MockBackupClusters and records restores there.
package com.veldevel.backup.core.obsdk.mock;

import com.veldevel.backup.core.obsdk.operator.BackupObOperator;
import com.veldevel.backup.core.obsdk.operator.PhysicalBackupOperator;
import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.ocp.backup.model.ObRecoverableSectionItem;
import com.veldevel.ocp.backup.model.RealRecoverableTimeInterval;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * A backup set is restorable from its end on when the log archive began no later than the set; the
 * section ends at the archive's checkpoint. No tenant here encrypts its data, so no backup holds a
 * key backup.
 */
public class MockBackupObOperator implements BackupObOperator {

    private final String clusterName;

    public MockBackupObOperator(ConnectProperties connectProperties) {
        this.clusterName = Objects.toString(connectProperties.getClusterName(), "");
    }

    @Override
    public PhysicalBackupOperator physicalBackupOperator() {
        return new PhysicalBackupOperator() {
            @Override
            public void restore(ObRestoreOption option) {
                List<ObRestoreOption> restores = MockBackupClusters.restores(clusterName);
                synchronized (restores) {
                    restores.add(option);
                }
            }

            @Override
            public List<ObRecoverableSectionItem> listRecoverableSections(String dataBackupDest,
                    String logArchiveDest) {
                List<ObRecoverableSectionItem> sections = new ArrayList<>();
                MockBackupClusters.LogArchive archive = MockBackupClusters.logArchive(logArchiveDest);
                if (archive == null) {
                    return sections;
                }
                OffsetDateTime checkpoint = archive.getCheckpointTime();
                List<MockBackupClusters.BackupSet> sets = MockBackupClusters.backupSets(dataBackupDest);
                synchronized (sets) {
                    for (MockBackupClusters.BackupSet set : sets) {
                        if (set.getEndTime() != null && !archive.getStartTime().isAfter(set.getStartTime())
                                && checkpoint != null && !checkpoint.isBefore(set.getEndTime())) {
                            sections.add(new ObRecoverableSectionItem(set.getId(),
                                    new RealRecoverableTimeInterval(set.getEndTime(), checkpoint)));
                        }
                    }
                }
                return sections;
            }

            @Override
            public Optional<String> getBackupKeyPath(String dataBackupDest) {
                return Optional.empty();
            }
        };
    }
}
