/*
 * Maps JnTass key-state code strings such as "1" to named states.
 */
package com.veldevel.ocp.service.kms.enums;

import lombok.Getter;

@Getter
public enum JnTassKmsKeyState {
    ENABLED("1"),
    DISABLED("2"),
    PENDING_DELETE("3"),
    PENDING_IMPORT("4"),
    ARCHIVED("5"),
    NONE("-1");

    final String value;

    JnTassKmsKeyState(String value) {
        this.value = value;
    }

    /**
     * Matching on value ignores case; unknown or null input returns NONE, so "9" gives NONE, and
     * so does "-1".
     */
    public static JnTassKmsKeyState fromValue(String value) {
        for (JnTassKmsKeyState type : JnTassKmsKeyState.values()) {
            if (String.valueOf(type.value).equalsIgnoreCase(value)) {
                return type;
            }
        }
        return NONE;
    }
}
