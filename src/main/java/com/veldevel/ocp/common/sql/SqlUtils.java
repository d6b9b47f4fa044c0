package com.veldevel.ocp.common.sql;

public final class SqlUtils {

    private SqlUtils() {}

    /**
     * Escapes "\", "%" and "_" with a backslash, so the text matches literally in a LIKE pattern
     * whose escape character is '\'. For example "a_b%" becomes "a\_b\%". Null stays null.
     */
    public static String escapeWildcards(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
}
