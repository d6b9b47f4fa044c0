package com.veldevel.backup.core.obsdk.accessor;

/**
 * The backup accessors of one connection to a tenant.
 */
public interface BackupObAccessor {

    BackupAccessor backup();
}
