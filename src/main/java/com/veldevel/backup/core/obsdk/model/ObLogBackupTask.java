/*
 * Model of a log backup task; it declares no members.
 */
package com.veldevel.backup.core.obsdk.model;

public class ObLogBackupTask {
}
