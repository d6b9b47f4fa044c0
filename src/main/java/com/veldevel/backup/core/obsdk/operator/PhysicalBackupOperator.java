package com.veldevel.backup.core.obsdk.operator;

import com.veldevel.backup.core.obsdk.option.ObRestoreOption;
import com.veldevel.ocp.backup.model.ObRecoverableSectionItem;

import java.util.List;
import java.util.Optional;

/**
 * Physical backups and restores, seen from a cluster: the backups at a destination are read
 * through the cluster, whichever cluster wrote them.
 */
public interface PhysicalBackupOperator {

    /**
     * Starts the restore and returns; the new tenant appears once the restore is done.
     */
    void restore(ObRestoreOption option);

    /**
     * The sections a tenant can be restored in from the data backups at dataBackupDest and the log
     * archived at logArchiveDest, oldest first.
     */
    List<ObRecoverableSectionItem> listRecoverableSections(String dataBackupDest, String logArchiveDest);

    /**
     * The path of the encryption key backup that the data backups at dataBackupDest hold, if
     * their tenant encrypts its data.
     */
    Optional<String> getBackupKeyPath(String dataBackupDest);
}
