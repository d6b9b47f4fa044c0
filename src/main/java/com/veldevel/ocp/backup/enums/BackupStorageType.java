package com.veldevel.ocp.backup.enums;

/**
 * Where backups are written: a file system path every server mounts, or an object storage bucket.
 */
public enum BackupStorageType {
    NFS,
    OSS,
    S3,
    OBS;

    public boolean isObjectStorage() {
        return this != NFS;
    }
}
