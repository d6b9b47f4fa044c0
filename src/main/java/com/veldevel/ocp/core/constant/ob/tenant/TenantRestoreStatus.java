package com.veldevel.ocp.core.constant.ob.tenant;

import com.veldevel.ocp.obsdk.accessor.standby.model.ObLsLogRestoreStatus;

import java.util.List;

/**
 * Log restore state of a standby tenant, summed up over its log streams.
 */
public enum TenantRestoreStatus {
    NORMAL,
    /** The log source is missing logs the standby still needs. */
    SOURCE_HAS_GAP,
    /** The standby's logs do not match those of the source. */
    LOG_NOT_MATCH,
    /** Some log stream is not syncing normally for another reason. */
    ABNORMAL,
    ;

    private static final String SYNC_STATUS_SOURCE_HAS_A_GAP = "SOURCE_HAS_A_GAP";
    private static final String SYNC_STATUS_STANDBY_LOG_NOT_MATCH = "STANDBY_LOG_NOT_MATCH";

    /**
     * A gap in any log stream wins, then a log mismatch, then any other stream that is not
     * normal. Sync status names are compared in upper case with spaces as underscores, so
     * "SOURCE HAS A GAP" and SOURCE_HAS_A_GAP are the same. Null or an empty list gives null.
     */
    public static TenantRestoreStatus fromObLsLogRestoreStatusList(List<ObLsLogRestoreStatus> statusList) {
        if (statusList == null || statusList.isEmpty()) {
            return null;
        }
        boolean logNotMatch = false;
        boolean abnormal = false;
        for (ObLsLogRestoreStatus status : statusList) {
            if (status.getSyncStatus().isNormal()) {
                continue;
            }
            String syncStatus = status.getSyncStatus().toString().trim().toUpperCase().replace(' ', '_');
            if (SYNC_STATUS_SOURCE_HAS_A_GAP.equals(syncStatus)) {
                return SOURCE_HAS_GAP;
            }
            if (SYNC_STATUS_STANDBY_LOG_NOT_MATCH.equals(syncStatus)) {
                logNotMatch = true;
            } else {
                abnormal = true;
            }
        }
        if (logNotMatch) {
            return LOG_NOT_MATCH;
        }
        return abnormal ? ABNORMAL : NORMAL;
    }
}
