// Stand-in for the SDK's cluster operator: MockTopologyClusterOperator (the first commit's MockClusterOperator with each cluster's zones and servers) plus the IO calibration refresh it lacks, an upgrade mode kept in the cluster's parameters, the version of the server package installed on a server's host, the root service leader on the first server it connects to, and zones stopped and started.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.obsdk.enums.PartitionRole;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Like MockClusterOperator's runIoCalibrationJob, the refresh has no cluster to write to and
 * changes nothing. A server whose host has a server package installed reports that package's
 * version; otherwise the answers are MockTopologyClusterOperator's.
 */
public class MockIoCalibrationClusterOperator extends MockTopologyClusterOperator {

    @Override
    public void refreshIoCalibrationJob(String svrIp, Integer svrPort, String sqlParams) {
    }

    private static final Map<String, Map<String, String>> ZONE_STATUS = new ConcurrentHashMap<>();

    private final String clusterKey;

    private final List<ObServerAddr> servers;

    public MockIoCalibrationClusterOperator(String clusterKey, List<ObServerAddr> servers) {
        super(clusterKey);
        this.clusterKey = clusterKey;
        this.servers = servers == null ? List.of() : servers;
    }

    @Override
    public void beginUpgrade() {
        new StatefulParameterOperator(clusterKey).setClusterParameter("enable_upgrade_mode", "True");
    }

    @Override
    public void endUpgrade() {
        new StatefulParameterOperator(clusterKey).setClusterParameter("enable_upgrade_mode", "False");
    }

    /**
     * The cluster's zones, ACTIVE until stopped.
     */
    @Override
    public List<ObZone> listZones() {
        List<ObZone> zones = super.listZones();
        zones.forEach(z -> z.setStatus(zoneStatus().getOrDefault(z.getZone(), "ACTIVE")));
        return zones;
    }

    @Override
    public void stopZone(String zoneName) {
        zoneStatus().put(zoneName, "INACTIVE");
    }

    @Override
    public void startZone(String zoneName) {
        zoneStatus().put(zoneName, "ACTIVE");
    }

    private Map<String, String> zoneStatus() {
        return ZONE_STATUS.computeIfAbsent(clusterKey, k -> new ConcurrentHashMap<>());
    }

    @Override
    public String getObVersion() {
        return servers.stream().findFirst().flatMap(s -> installedVersion(s.getAddress()))
                .orElseGet(super::getObVersion);
    }

    /**
     * MockClusterOperator's root services, the leader on the first server the connection knows.
     */
    @Override
    public List<RootService> listRootService() {
        List<RootService> rootServices = super.listRootService();
        if (!servers.isEmpty()) {
            rootServices.stream().filter(rs -> rs.getRole() == PartitionRole.LEADER)
                    .forEach(rs -> rs.setSvrIp(servers.get(0).getAddress()));
        }
        return rootServices;
    }

    @Override
    public ObServer getServer(String svrIp, Integer svrPort) {
        ObServer server = super.getServer(svrIp, svrPort);
        if (server == null) {
            return null;
        }
        installedVersion(svrIp).ifPresent(server::setBuildVersion);
        return server;
    }

    /**
     * Full version ("4.2.1.0-100000012023") of the server package installed on the host.
     */
    private Optional<String> installedVersion(String ip) {
        return host(ip).findPackages(".").stream()
                .map(p -> p.getProperty("fileName"))
                .filter(RpmParser::isObRpmPackage)
                .map(f -> RpmParser.getObVersion(f).getFullVersion())
                .findFirst();
    }
}
