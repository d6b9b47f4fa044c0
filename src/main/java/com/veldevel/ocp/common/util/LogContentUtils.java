package com.veldevel.ocp.common.util;

import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Hides secrets in text that goes to the log.
 */
public final class LogContentUtils {

    private static final String MASK = "******";

    /**
     * "identified by 'x'" and "identified by x".
     */
    private static final Pattern IDENTIFIED_BY =
            Pattern.compile("(?i)(identified\\s+by\\s+)('[^']*'|\"[^\"]*\"|[^\\s,;]+)");

    /**
     * "password=x", "passwd: 'x'", "secret = x" and the like.
     */
    private static final Pattern PASSWORD_ASSIGN = Pattern.compile(
            "(?i)(\\b\\w*(?:password|passwd|pwd|secret)\\w*\\s*[=:]\\s*)('[^']*'|\"[^\"]*\"|[^\\s,;&)\\]}]+)");

    /**
     * "accessKeySecret=x", "access_key=x", "secretKey: x" and the like.
     */
    private static final Pattern ACCESS_KEY = Pattern.compile(
            "(?i)(\\b\\w*(?:access[_-]?key|secret[_-]?key|access[_-]?secret)\\w*\\s*[=:]\\s*)"
                    + "('[^']*'|\"[^\"]*\"|[^\\s,;&)\\]}]+)");

    private LogContentUtils() {}

    /**
     * Masks values given after IDENTIFIED BY and after password- or secret-like names.
     */
    public static String mask(String text) {
        if (text == null) {
            return null;
        }
        String masked = IDENTIFIED_BY.matcher(text).replaceAll("$1" + MASK);
        return PASSWORD_ASSIGN.matcher(masked).replaceAll("$1" + MASK);
    }

    /**
     * Masks access key values, such as the access_key of a storage URL.
     */
    public static String maskAccessKey(String text) {
        if (text == null) {
            return null;
        }
        return ACCESS_KEY.matcher(text).replaceAll("$1" + MASK);
    }

    /**
     * Renders the arguments of a statement for the log. Statements that write (insert, replace,
     * update, set, alter, create, grant) may carry secrets as values, so all their arguments are
     * masked; arguments of other statements are shown as they are.
     */
    public static String maskSqlArgs(String sql, Object... args) {
        if (args == null) {
            return "null";
        }
        if (isWrite(sql)) {
            String[] masked = new String[args.length];
            Arrays.fill(masked, MASK);
            return Arrays.toString(masked);
        }
        return Arrays.toString(args);
    }

    private static boolean isWrite(String sql) {
        if (sql == null) {
            return false;
        }
        String head = sql.trim().toLowerCase(Locale.ROOT);
        return head.startsWith("insert") || head.startsWith("replace") || head.startsWith("update")
                || head.startsWith("set") || head.startsWith("alter") || head.startsWith("create")
                || head.startsWith("grant");
    }
}
