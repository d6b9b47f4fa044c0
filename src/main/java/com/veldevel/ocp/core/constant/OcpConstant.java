package com.veldevel.ocp.core.constant;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Constants shared across the server.
 */
public final class OcpConstant {

    /**
     * Id of the VPC that exists from installation on. Hosts added outside VPC mode belong to it.
     */
    public static final Long SYSTEM_VPC_ID = 1L;

    private static final Pattern BATCH_QUERY_SEPARATOR = Pattern.compile("[,\\s]");

    /**
     * True when a search keyword holds several terms, separated by commas or whitespace. Leading
     * and trailing blanks do not count; null is false.
     */
    public static final Predicate<String> IS_BATCH_QUERY =
            keyword -> keyword != null && BATCH_QUERY_SEPARATOR.matcher(keyword.trim()).find();

    private OcpConstant() {
    }
}
