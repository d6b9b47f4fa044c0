package com.veldevel.ocp.backup.enums;

/**
 * Where a tenant's log backup goes: under the storage of its data backups, or to a storage of its
 * own.
 */
public enum LogStorageMode {
    SHARED,
    INDEPENDENT,
}
