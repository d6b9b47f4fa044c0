package com.veldevel.ocp.core.util;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Typed reads of a task {@link Context}. Methods named for a single value accept, in the copy of a
 * split node, the copy's element of the matching list (see {@link Context#get(String, String)}).
 * Readers of a required long throw COMMON_ILLEGAL_ARGUMENT when the value is absent.
 */
public final class ContextUtils {

    /**
     * Marks the context given to a subtask's rollback.
     */
    private static final String ROLLBACK_MARK = "rollback";

    private ContextUtils() {
    }

    public static String getContextValue(Context context, ContextKey key) {
        return context.get(key);
    }

    public static Long getContextLongValue(Context context, ContextKey key) {
        return requireLong(context.get(key), key);
    }

    /**
     * Null when the value is absent or blank.
     */
    public static Long getContextLongValueDefaultNull(Context context, ContextKey key) {
        String value = context.get(key);
        return StringUtils.isBlank(value) ? null : Long.valueOf(value.trim());
    }

    /**
     * The value of the first key, or else of the second.
     */
    public static Long getContextLongValueOrNext(Context context, ContextKey key, ContextKey nextKey) {
        String value = context.get(key);
        return value != null ? requireLong(value, key) : requireLong(context.get(nextKey), nextKey);
    }

    /**
     * False when absent or not "true" (any case).
     */
    public static boolean getContextBooleanValue(Context context, ContextKey key) {
        return Boolean.parseBoolean(context.get(key));
    }

    /**
     * Null when there is no such list.
     */
    public static List<String> getContextList(Context context, ContextKey key) {
        return context.getList(key);
    }

    /**
     * Null when there is no such list.
     */
    public static List<Long> getContextLongList(Context context, ContextKey key) {
        return toLongs(context.getList(key));
    }

    /**
     * The single value of the first key as a one-element list, or else the list under the second
     * key (null when neither is there).
     */
    public static List<Long> getContextLongList(Context context, ContextKey key, ContextKey listKey) {
        String value = context.get(key);
        if (StringUtils.isNotBlank(value)) {
            return Collections.singletonList(Long.valueOf(value.trim()));
        }
        return toLongs(context.getList(listKey));
    }

    /**
     * Each element of the list is the JSON of one object. Null when there is no such list.
     */
    public static <T> List<T> getContextListJsonType(Context context, ContextKey key, Class<T> type) {
        List<String> list = context.getList(key);
        return list == null ? null
                : list.stream().map(json -> JsonUtils.readValue(json, type)).collect(Collectors.toList());
    }

    public static String get(Context context, ContextKey key, ContextKey listKey) {
        return context.get(key, listKey);
    }

    public static Long getLongValue(Context context, ContextKey key, ContextKey listKey) {
        return requireLong(context.get(key, listKey), key);
    }

    public static String getContextParallelValue(Context context, ContextKey listKey) {
        return context.getParallelValue(listKey.getValue());
    }

    public static Long getContextParallelLongValue(Context context, ContextKey listKey) {
        return context.getParallelLong(listKey);
    }

    public static Long getHostId(Context context) {
        return getLongValue(context, ContextKey.HOST_ID, ContextKey.HOST_IDS);
    }

    /**
     * The host of this copy from ALL_HOST_IDS, or the single HOST_ID; without either, as
     * {@link #getHostId(Context)} finds it (a copy of a node split over the zone's servers or
     * hosts takes its element of HOST_IDS).
     */
    public static Long getHostIdFromAllHostIds(Context context) {
        if (context.get(ContextKey.HOST_ID, ContextKey.ALL_HOST_IDS) == null) {
            return getHostId(context);
        }
        return getLongValue(context, ContextKey.HOST_ID, ContextKey.ALL_HOST_IDS);
    }

    public static Long getServerId(Context context) {
        return getLongValue(context, ContextKey.SERVER_ID, ContextKey.SERVER_IDS);
    }

    public static String getObVersion(Context context) {
        return context.get(ContextKey.OB_VERSION);
    }

    /**
     * Whether the context was given to a rollback by the task engine.
     */
    public static boolean isRollback(Context context) {
        return Boolean.parseBoolean(context.get(ROLLBACK_MARK));
    }

    /**
     * Used by the task engine on the context it hands to a rollback.
     */
    public static void markRollback(Context context) {
        context.put(ROLLBACK_MARK, "true");
    }

    /**
     * An address as the context keeps it, "ip:port" ("[ipv6]:port" for IPv6), as a server
     * address.
     */
    public static ObServerAddr buildObServerAddr(String address) {
        String[] parts = IPUtils.splitAddress(address);
        ExceptionUtils.illegalArgs(parts.length == 2, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, address);
        return ObServerAddr.builder().address(parts[0]).port(Integer.valueOf(parts[1])).build();
    }

    private static Long requireLong(String value, ContextKey key) {
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(value), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, key.getValue());
        return Long.valueOf(value.trim());
    }

    private static List<Long> toLongs(List<String> values) {
        return values == null ? null
                : values.stream().map(String::trim).map(Long::valueOf).collect(Collectors.toList());
    }
}
