// Stand-in for the connections to hosts: no host exists here, so each host is a folder of this machine, <root>/<address>.
package com.veldevel.ocp.executor.internal.connector;

import com.veldevel.ocp.executor.internal.constant.enums.Protocol;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Hands out the folder of a host, one connector per protocol and address, and forgets them on
 * invalidation. The root comes from the setting ocp.executor.stand-in.root.
 */
@Slf4j
public final class Connectors {

    private static volatile Path root = Paths.get(System.getProperty("java.io.tmpdir"), "ocp-executor-stand-in");

    private static final Map<String, HostFolder> CONNECTORS = new ConcurrentHashMap<>();

    private Connectors() {}

    static void setRoot(Path newRoot) {
        root = newRoot;
        CONNECTORS.clear();
    }

    public static HostFolder getConnector(ConnectProperties properties) {
        String key = properties.getProtocol() + "@" + properties.getAddress();
        return CONNECTORS.computeIfAbsent(key, k -> new HostFolder(root.resolve(properties.getAddress())));
    }

    public static void invalidateConnector(Set<String> addresses, Protocol protocol) {
        for (String address : addresses) {
            if (CONNECTORS.remove(protocol + "@" + address) != null) {
                log.info("Invalidated {} connector of {}", protocol, address);
            }
        }
    }
}
