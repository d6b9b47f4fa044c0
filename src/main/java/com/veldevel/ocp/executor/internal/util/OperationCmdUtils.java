package com.veldevel.ocp.executor.internal.util;

/**
 * Helpers for the shell commands sent to hosts.
 */
public final class OperationCmdUtils {

    private OperationCmdUtils() {}

    /**
     * Quotes a word for a POSIX shell: "/a b" gives "'/a b'", and a single quote inside becomes
     * '\''.
     */
    public static String quote(String word) {
        return "'" + word.replace("'", "'\\''") + "'";
    }
}
