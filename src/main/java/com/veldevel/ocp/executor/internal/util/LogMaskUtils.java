package com.veldevel.ocp.executor.internal.util;

import com.veldevel.ocp.common.util.LogContentUtils;

/**
 * Hides passwords and access keys in text written to the log.
 */
public final class LogMaskUtils {

    private LogMaskUtils() {}

    public static String mask(String text) {
        return LogContentUtils.maskAccessKey(LogContentUtils.mask(text));
    }
}
