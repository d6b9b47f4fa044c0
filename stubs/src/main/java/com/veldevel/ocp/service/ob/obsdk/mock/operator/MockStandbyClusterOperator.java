// Stand-in for the SDK's cluster operator: MockIoCalibrationClusterOperator plus each cluster's primary or standby role, kept in memory per cluster name and cluster id, switched over, failed over and disconnected; a cluster lists the standbys of its group.
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.enums.ClusterRole;
import com.veldevel.ocp.obsdk.enums.SwitchOverStatus;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCluster;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
import com.veldevel.ocp.obsdk.operator.cluster.model.SnapshotSchemaVersion;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * The clusters of one name form a primary/standby group, each known by its cluster id. A cluster
 * is PRIMARY unless its servers were bootstrapped as a standby's; a switchover or failover changes
 * the roles of the group. A standby replays its primary at once, so its snapshot schema version is
 * its baseline: the time (in microseconds) the stand-in first knew the cluster.
 */
public class MockStandbyClusterOperator extends MockIoCalibrationClusterOperator {

    private static final Map<String, String> ROLES = new ConcurrentHashMap<>();

    private static final Map<String, Long> SCHEMA_VERSIONS = new ConcurrentHashMap<>();

    private static final Set<String> STANDBY_SERVERS = ConcurrentHashMap.newKeySet();

    private final String clusterName;

    private final Long obClusterId;

    private final List<ObServerAddr> servers;

    public MockStandbyClusterOperator(String clusterName, Long obClusterId, List<ObServerAddr> servers) {
        super(key(clusterName, obClusterId), servers);
        this.clusterName = clusterName;
        this.obClusterId = obClusterId;
        this.servers = servers == null ? List.of() : servers;
    }

    /**
     * The agent bootstrapped a standby cluster on these servers (ip:sqlPort).
     */
    public static void bootstrappedStandby(List<String> serverAddresses) {
        STANDBY_SERVERS.addAll(serverAddresses);
    }

    @Override
    public ObCluster getCluster() {
        ObCluster cluster = super.getCluster();
        cluster.setClusterId(obClusterId);
        cluster.setClusterName(clusterName);
        cluster.setClusterRole(role());
        return cluster;
    }

    /**
     * A primary may switch to standby; a standby may switch to primary once no other cluster of
     * its group is known as primary.
     */
    @Override
    public SwitchOverInfo getSwitchOverInfo() {
        SwitchOverInfo info = super.getSwitchOverInfo();
        if (ClusterRole.PRIMARY.name().equals(role())) {
            info.setSwitchoverStatus("TO STANDBY");
        } else if (ROLES.entrySet().stream().noneMatch(e -> e.getKey().startsWith(clusterName + "|")
                && e.getValue().equals(ClusterRole.PRIMARY.name()))) {
            info.setSwitchoverStatus("TO PRIMARY");
        }
        return info;
    }

    @Override
    public void switchoverToStandby() {
        require(SwitchOverStatus.TO_STANDBY);
        ROLES.put(key(clusterName, obClusterId), ClusterRole.STANDBY.name());
    }

    @Override
    public void switchoverToPrimary() {
        require(SwitchOverStatus.TO_PRIMARY);
        ROLES.put(key(clusterName, obClusterId), ClusterRole.PRIMARY.name());
    }

    /**
     * The standby becomes primary; the lost primary of its group leaves the primary role.
     */
    @Override
    public void dataLossFailover() {
        if (!ClusterRole.STANDBY.name().equals(role())) {
            throw new IllegalStateException("cluster " + clusterName + ":" + obClusterId + " is not a standby");
        }
        ROLES.replaceAll((k, role) -> k.startsWith(clusterName + "|") ? ClusterRole.STANDBY.name() : role);
        ROLES.put(key(clusterName, obClusterId), ClusterRole.PRIMARY.name());
    }

    /**
     * The standby leaves its group as a primary of its own, under its new name.
     */
    @Override
    public void disconnectStandbyCluster(String clusterName, Long obClusterId, String newClusterName) {
        ROLES.remove(key(clusterName, obClusterId));
        ROLES.put(key(newClusterName, obClusterId), ClusterRole.PRIMARY.name());
    }

    /**
     * The other clusters of its group kept as standbys, each with its cluster id; a standby replays
     * at once, so it is valid and in sync.
     */
    @Override
    public List<ObStandbyStatus> listObStandbyStatus() {
        return ROLES.entrySet().stream().filter(e -> e.getKey().startsWith(clusterName + "|")
                && !e.getKey().equals(key(clusterName, obClusterId)) && ClusterRole.STANDBY.name().equals(e.getValue()))
                .map(e -> {
                    ObStandbyStatus status = new ObStandbyStatus();
                    status.setClusterId(NumberUtils.createLong(StringUtils.substringAfterLast(e.getKey(), "|")));
                    status.setClusterName(clusterName);
                    status.setClusterRole("PHYSICAL STANDBY");
                    status.setClusterStatus("VALID");
                    status.setSynchronizationStatus("OK");
                    return status;
                }).toList();
    }

    @Override
    public SnapshotSchemaVersion getSnapshotSchemaVersion() {
        SnapshotSchemaVersion version = new SnapshotSchemaVersion();
        version.setBaselineSchemaVersion(SCHEMA_VERSIONS.computeIfAbsent(key(clusterName, obClusterId),
                k -> System.currentTimeMillis() * 1000));
        version.setStandbySnapshotSchemaVersion(version.getBaselineSchemaVersion());
        return version;
    }

    /**
     * The role is fixed the first time it is read, and from then on known to the group.
     */
    private String role() {
        return ROLES.computeIfAbsent(key(clusterName, obClusterId), k -> servers.stream()
                .anyMatch(s -> STANDBY_SERVERS.contains(s.getAddress() + ":" + s.getPort()))
                        ? ClusterRole.STANDBY.name() : ClusterRole.PRIMARY.name());
    }

    private void require(SwitchOverStatus status) {
        SwitchOverInfo info = getSwitchOverInfo();
        if (info.getStatus() != status) {
            throw new IllegalStateException("cluster " + clusterName + ":" + obClusterId + " cannot switch "
                    + status + ", switchover status is " + info.getSwitchoverStatus());
        }
    }
}
