package com.veldevel.ocp.obsdk.enums;

/**
 * Switchover states a cluster reports, written with blanks there ("TO PRIMARY").
 */
public enum SwitchOverStatus {
    TO_PRIMARY,
    TO_STANDBY,
    ;

    /**
     * Null for a blank text or one that names no constant.
     */
    public static SwitchOverStatus fromValue(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String name = value.trim().toUpperCase().replace(' ', '_');
        for (SwitchOverStatus status : values()) {
            if (status.name().equals(name)) {
                return status;
            }
        }
        return null;
    }
}
