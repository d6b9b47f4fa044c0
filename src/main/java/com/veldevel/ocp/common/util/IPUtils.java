package com.veldevel.ocp.common.util;

import com.google.common.net.InetAddresses;

/**
 * Helpers for "ip:port" addresses. IPv6 addresses are written in brackets, as in "[::1]:2881".
 */
public final class IPUtils {

    private IPUtils() {}

    public static boolean isIPV6(String ip) {
        return ip != null && ip.indexOf(':') >= 0 && InetAddresses.isInetAddress(ip);
    }

    /**
     * Puts an IPv6 address in brackets; other values are returned unchanged.
     */
    public static String warpIP(String ip) {
        return isIPV6(ip) ? "[" + ip + "]" : ip;
    }

    /**
     * "1.1.1.1" and 2881 give "1.1.1.1:2881"; "::1" and 2881 give "[::1]:2881".
     */
    public static String serverName(String ip, Integer port) {
        return warpIP(ip) + ":" + port;
    }

    /**
     * Splits at the last colon, so "1.1.1.1:2882:2881" gives ["1.1.1.1:2882", "2881"]. Brackets
     * around the host part are removed: "[::1]:2881" gives ["::1", "2881"]. A text without a
     * colon comes back as the only element.
     */
    public static String[] splitAddress(String address) {
        int idx = address.lastIndexOf(':');
        if (idx < 0) {
            return new String[] {address};
        }
        String host = address.substring(0, idx);
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        return new String[] {host, address.substring(idx + 1)};
    }
}
