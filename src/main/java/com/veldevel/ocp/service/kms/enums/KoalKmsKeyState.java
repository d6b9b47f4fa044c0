/*
 * Maps Koal key-state strings such as "enable" to named states.
 */
package com.veldevel.ocp.service.kms.enums;

import lombok.Getter;

@Getter
public enum KoalKmsKeyState {
    WAIT_IMPORT("wait_import"),
    ENABLE("enable"),
    ROTATED("rotated"),
    DELETED("deleted"),
    DISABLE("disable"),
    ARCHIVE("archive"),
    RECOVER("recover"),
    NONE("none");

    final String value;

    KoalKmsKeyState(String value) {
        this.value = value;
    }

    /**
     * Matching ignores case, so "ENABLE" gives ENABLE; any unmatched or null value, like "active",
     * returns NONE.
     */
    public static KoalKmsKeyState fromValue(String value) {
        for (KoalKmsKeyState type : KoalKmsKeyState.values()) {
            if (String.valueOf(type.value).equalsIgnoreCase(value)) {
                return type;
            }
        }
        return NONE;
    }
}
