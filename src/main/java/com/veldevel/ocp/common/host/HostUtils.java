/*
 * Resolves this host's IPv4 address once through a Lazy holder and returns the cached string
 * afterwards. A failed lookup is not cached, so the next call tries again.
 */
package com.veldevel.ocp.common.host;

import com.veldevel.ocp.common.lang.pattern.Lazy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;

public final class HostUtils {

    private static final Lazy<String> LOCAL_IP = Lazy.of(HostUtils::findLocalIp);

    private HostUtils() {}

    /**
     * The first IPv4 address of an interface that is up and not loopback, or else the address
     * the host name resolves to. Found once and then kept.
     */
    public static String getLocalIp() {
        return LOCAL_IP.get();
    }

    private static String findLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Virtual sub-interfaces are skipped along with down and loopback ones; the order
                // the OS lists interfaces in decides which one wins.
                if (!ni.isUp() || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are skipped, and so are link-local ones such as 169.254.x.x.
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()
                            && !address.isLinkLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            // Used when no interface qualifies; this can still be a loopback address if the host
            // name resolves to one.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (SocketException | UnknownHostException e) {
            throw new IllegalStateException("Failed to find the local ip", e);
        }
    }
}
