package com.veldevel.ocp.alarm.model;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The ways an alarm message is sent.
 */
@Getter
@AllArgsConstructor
public enum OcpAlarmType {
    SMS("sms"),
    MAIL("mail"),
    IVR("ivr");

    private final String type;

    /**
     * By type name, ignoring case; null for an unknown or null name.
     */
    public static OcpAlarmType findType(String type) {
        return Arrays.stream(values()).filter(t -> t.type.equalsIgnoreCase(type)).findFirst().orElse(null);
    }
}
