/*
 * Static wrappers that forward emptiness, blankness, comparison and join checks to commons-lang3,
 * plus two small null-tolerant helpers written inline; the class holds no state.
 */
package com.veldevel.ocp.common.util;

/**
 * String helpers; the checks behave as their commons-lang3 namesakes.
 */
public final class StringUtils {

    private StringUtils() {}

    public static boolean isEmpty(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isEmpty(cs);
    }

    public static boolean isNotEmpty(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(cs);
    }

    /**
     * Blank means null, empty or only whitespace, so " " is blank but not empty.
     */
    public static boolean isBlank(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isBlank(cs);
    }

    public static boolean isNotBlank(CharSequence cs) {
        return org.apache.commons.lang3.StringUtils.isNotBlank(cs);
    }

    /**
     * Null-safe; two nulls are equal.
     */
    public static boolean equals(CharSequence cs1, CharSequence cs2) {
        // Strings.CS compares case-sensitively. Strings.CI, used just below, ignores case, and it
        // also treats two nulls as equal and a null and a non-null as different.
        return org.apache.commons.lang3.Strings.CS.equals(cs1, cs2);
    }

    public static boolean equalsIgnoreCase(CharSequence cs1, CharSequence cs2) {
        return org.apache.commons.lang3.Strings.CI.equals(cs1, cs2);
    }

    /**
     * Returns "" for null.
     */
    public static String defaultString(String str) {
        return str == null ? "" : str;
    }

    /**
     * Joins the elements' string forms; a null element becomes "".
     */
    public static String join(Iterable<?> iterable, String separator) {
        return org.apache.commons.lang3.StringUtils.join(iterable, separator);
    }

    public static String join(Object[] array, String separator) {
        return org.apache.commons.lang3.StringUtils.join(array, separator);
    }

    public static String trim(String str) {
        // String.trim strips leading and trailing characters up to U+0020, so "  a\t" gives "a",
        // and a null input comes back as null.
        return str == null ? null : str.trim();
    }
}
