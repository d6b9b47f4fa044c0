// Stand-in for the SDK's cluster operator: the first commit's MockClusterOperator, with each cluster's zones and servers kept in memory (bootstrapped through the agent stand-in, added and deleted) and a server ACTIVE while its observer process runs in its host's folder.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.executor.internal.connector.ConnectProperties;
import com.veldevel.ocp.executor.internal.connector.Connectors;
import com.veldevel.ocp.executor.internal.connector.HostFolder;
import com.veldevel.ocp.executor.internal.constant.enums.Protocol;
import com.veldevel.ocp.executor.model.ob.RsInfo;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A cluster first met is the observers running at the addresses it is connected through, in the
 * zones and with the ports they were started with ("-z", "-P"), the first one holding the
 * rootservice. Clusters are kept per name and cluster id (key). Merge fields of a zone are
 * MockClusterOperator's.
 */
public class MockTopologyClusterOperator extends MockClusterOperator {

    private static final Map<String, Topology> CLUSTERS = new ConcurrentHashMap<>();

    private static final Pattern OPTION = Pattern.compile("(-[a-zA-Z]) (\\S+)");

    private final String clusterKey;

    public MockTopologyClusterOperator(String clusterKey) {
        this.clusterKey = clusterKey;
    }

    /**
     * A cluster is known by its name and cluster id.
     */
    public static String key(String clusterName, Object obClusterId) {
        return clusterName + "|" + Objects.toString(obClusterId, "");
    }

    /**
     * The cluster id ("-c") of the observer running at one of the addresses (SQL ports); null if none.
     */
    public static Long observerClusterId(List<ObServerAddr> addresses) {
        return addresses == null ? null : addresses.stream()
                .flatMap(a -> observerOptions(a.getAddress(), "-p " + a.getPort() + " ").stream())
                .map(o -> o.get("-c")).filter(StringUtils::isNumeric).map(Long::valueOf).findFirst().orElse(null);
    }

    /**
     * Takes a cluster not seen yet from the observers running at the addresses (SQL ports).
     */
    public static void connect(String clusterKey, List<ObServerAddr> addresses) {
        if (addresses == null || CLUSTERS.containsKey(clusterKey)) {
            return;
        }
        Topology topology = new Topology();
        for (ObServerAddr address : addresses) {
            observerOptions(address.getAddress(), "-p " + address.getPort() + " ")
                    .filter(o -> o.containsKey("-z") && o.containsKey("-P")).ifPresent(o -> {
                        topology.zones.computeIfAbsent(o.get("-z"), Topology::zone);
                        topology.servers.add(Topology.server(o.get("-z"), address.getAddress(),
                                Integer.valueOf(o.get("-P")), address.getPort(), topology.servers.isEmpty()));
                    });
        }
        if (!topology.servers.isEmpty()) {
            CLUSTERS.putIfAbsent(clusterKey, topology);
        }
    }

    /**
     * The cluster is its root servers, one zone each, the first one holding the rootservice.
     */
    public static void bootstrap(String clusterKey, List<RsInfo> rootServers, Integer sqlPort) {
        Topology topology = new Topology();
        for (RsInfo rs : rootServers) {
            topology.zones.computeIfAbsent(rs.getZone(), Topology::zone).setRegion(rs.getRegion());
            topology.servers.add(Topology.server(rs.getZone(), rs.getIp(), rs.getPort(), sqlPort,
                    topology.servers.isEmpty()));
        }
        CLUSTERS.put(clusterKey, topology);
    }

    public static List<String> zoneNames(String clusterKey) {
        Topology topology = topology(clusterKey);
        synchronized (topology) {
            return new ArrayList<>(topology.zones.keySet());
        }
    }

    /**
     * Options of the observer whose command line holds the keyword, on the host of the address.
     */
    public static Optional<Map<String, String>> observerOptions(String ip, String keyword) {
        return host(ip).findProcesses(List.of("observer", keyword)).stream().findFirst().map(command -> {
            Map<String, String> options = new HashMap<>();
            Matcher m = OPTION.matcher(command);
            while (m.find()) {
                options.put(m.group(1), m.group(2));
            }
            return options;
        });
    }

    private static Topology topology(String clusterKey) {
        return CLUSTERS.getOrDefault(clusterKey, new Topology());
    }

    /**
     * An unknown cluster stays unseen until something is given to it.
     */
    private Topology topology() {
        return topology(clusterKey);
    }

    private Topology given() {
        return CLUSTERS.computeIfAbsent(clusterKey, k -> new Topology());
    }

    @Override
    public List<ObZone> listZones() {
        ObZone merge = super.listZones().get(0);
        List<ObZone> zones = new ArrayList<>();
        Topology topology = topology();
        synchronized (topology) {
            for (ObZone zone : topology.zones.values()) {
                ObZone copy = new ObZone();
                copy.setZone(zone.getZone());
                copy.setRegion(zone.getRegion());
                copy.setIdc(zone.getIdc());
                copy.setMergeStatus(merge.getMergeStatus());
                copy.setAllMergedVersion(merge.getAllMergedVersion());
                copy.setLastMergedVersion(merge.getLastMergedVersion());
                copy.setBroadcastVersion(merge.getBroadcastVersion());
                copy.setMergeTimeout(merge.getMergeTimeout());
                copy.setMergeStartTime(merge.getMergeStartTime());
                copy.setLastMergedTime(merge.getLastMergedTime());
                zones.add(copy);
            }
        }
        return zones;
    }

    @Override
    public void addZone(String zoneName, String regionName) {
        Topology topology = given();
        synchronized (topology) {
            topology.zones.computeIfAbsent(zoneName, Topology::zone).setRegion(regionName);
        }
    }

    @Override
    public void alterZone(String zoneName, String region, String idc) {
        Topology topology = given();
        synchronized (topology) {
            ObZone zone = topology.zones.get(zoneName);
            if (zone != null && region != null && !region.isEmpty()) {
                zone.setRegion(region);
            }
            if (zone != null && idc != null && !idc.isEmpty()) {
                zone.setIdc(idc);
            }
        }
    }

    @Override
    public void deleteZone(String zoneName) {
        Topology topology = given();
        synchronized (topology) {
            topology.zones.remove(zoneName);
        }
    }

    @Override
    public List<ObServer> listServers() {
        List<ObServer> servers = new ArrayList<>();
        Topology topology = topology();
        synchronized (topology) {
            for (ObServer server : topology.servers) {
                ObServer copy = Topology.server(server.getZone(), server.getSvrIp(), server.getSvrPort(),
                        server.getInnerPort(), server.getWithRootserver());
                servers.add(copy);
            }
        }
        servers.forEach(s -> s.setStatus(observerOptions(s.getSvrIp(), "-P " + s.getSvrPort() + " ").isPresent()
                ? "ACTIVE" : "INACTIVE"));
        return servers;
    }

    /**
     * MockClusterOperator's server, with the zone, status and rootservice flag the cluster lists it
     * with; null for a server the cluster lacks.
     */
    @Override
    public ObServer getServer(String svrIp, Integer svrPort) {
        return listServers().stream().filter(s -> s.getSvrIp().equals(svrIp) && s.getSvrPort().equals(svrPort))
                .findFirst().map(s -> {
                    ObServer server = super.getServer(svrIp, svrPort);
                    server.setZone(s.getZone());
                    server.setStatus(s.getStatus());
                    server.setWithRootserver(s.getWithRootserver());
                    return server;
                }).orElse(null);
    }

    /**
     * The SQL port is the one the observer on that host was started with.
     */
    @Override
    public void addServer(String zoneName, String svrIp, Integer svrPort) {
        Integer sqlPort = observerOptions(svrIp, "-P " + svrPort + " ").map(o -> o.get("-p")).map(Integer::valueOf)
                .orElse(null);
        Topology topology = given();
        synchronized (topology) {
            topology.servers.add(Topology.server(zoneName, svrIp, svrPort, sqlPort, false));
        }
    }

    @Override
    public void deleteServer(String zoneName, String server, Integer svrPort) {
        Topology topology = given();
        synchronized (topology) {
            topology.servers.removeIf(s -> s.getSvrIp().equals(server) && s.getSvrPort().equals(svrPort));
        }
    }

    protected static HostFolder host(String ip) {
        return Connectors.getConnector(ConnectProperties.builder().protocol(Protocol.HTTP).address(ip).build());
    }

    private static final class Topology {

        private final Map<String, ObZone> zones = new LinkedHashMap<>();

        private final List<ObServer> servers = new ArrayList<>();

        private static ObZone zone(String name) {
            ObZone zone = new ObZone();
            zone.setZone(name);
            return zone;
        }

        private static ObServer server(String zone, String ip, Integer svrPort, Integer sqlPort, boolean rootServer) {
            ObServer server = new ObServer();
            server.setZone(zone);
            server.setSvrIp(ip);
            server.setSvrPort(svrPort);
            server.setInnerPort(sqlPort);
            server.setWithRootserver(rootServer);
            return server;
        }
    }
}
