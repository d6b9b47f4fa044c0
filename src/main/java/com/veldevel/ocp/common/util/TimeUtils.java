package com.veldevel.ocp.common.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class TimeUtils {

    private static final DateTimeFormatter CCB_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private TimeUtils() {}

    /**
     * The current local time as the bank alarm gateway expects it, e.g. "2024-05-01 13:45:00".
     */
    public static String getCCBDateFormat() {
        return LocalDateTime.now().format(CCB_FORMAT);
    }
}
