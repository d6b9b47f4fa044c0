package com.veldevel.ocp.obsdk.accessor.standby.model;

import lombok.Data;

/**
 * Log restore state of one log stream of a standby tenant.
 */
@Data
public class ObLsLogRestoreStatus {

    private Long lsId;
    private SyncStatus syncStatus;

    public enum SyncStatus {
        NORMAL,
        SOURCE_HAS_A_GAP,
        STANDBY_LOG_NOT_MATCH,
        ;

        public boolean isNormal() {
            return this == NORMAL;
        }
    }
}
