package com.veldevel.ocp.obsdk.accessor.standby.model;

import lombok.Data;

/**
 * The log restore source of a standby tenant.
 */
@Data
public class ObLogRestoreSource {

    /**
     * Seconds the standby holds back its replay.
     */
    private Long recoveryDelay;
}
