/*
 * Kinds of SOP, each carrying the message key for its localized text.
 */
package com.veldevel.ocp.service.sop.enums;

public enum SopType {
    REBUILD_STANDBY_TENANT("sop.type.REBUILD_STANDBY_TENANT"),
    ARBITRATION_FOR_FAULTY_REPLICA("sop.type.ARBITRATION_FOR_FAULTY_REPLICA"),
    OBSERVER_DATA_REBUILD("sop.type.OBSERVER_DATA_REBUILD");

    /**
     * Fixed per constant when the enum is built.
     */
    private final String i18nKey;

    SopType(String i18nKey) {
        this.i18nKey = i18nKey;
    }

    public String getI18nKey() {
        return i18nKey;
    }
}
