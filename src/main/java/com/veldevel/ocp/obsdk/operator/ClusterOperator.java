/*
 * Declares the operations a caller runs against one cluster: version and edition queries,
 * primary/standby switching, upgrade checks, zones, servers, running backup tasks, IO calibration,
 * cluster compaction and paged event history. Every method except refreshIoCalibrationJob is
 * abstract. That one has a default body that throws UnsupportedOperationException, so only
 * implementations that override it support the call.
 */
package com.veldevel.ocp.obsdk.operator;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.obsdk.operator.cluster.model.IoCalibrationInfo;
import com.veldevel.ocp.obsdk.operator.cluster.model.IoCalibrationOutput;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCluster;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObClusterCompaction;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootService;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootServiceEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.ServerEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.SnapshotSchemaVersion;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

/**
 * Cluster-wide work on one cluster: zones, servers, primary/standby roles, upgrade and IO
 * calibration.
 */
public interface ClusterOperator {

    String getObVersion();

    String getEditionName();

    ObCluster getCluster();

    // primary / standby

    void verifyAllowStandby();

    void switchoverToStandby();

    void switchoverToPrimary();

    void dataLossFailover();

    void disconnectStandbyCluster(String clusterName, Long obClusterId, String newClusterName);

    SwitchOverInfo getSwitchOverInfo();

    Long getUnsyncClogCount();

    /**
     * Registers a standby by name and id. removeStandbyCluster takes the same pair, and
     * disconnectStandbyCluster also takes a new name.
     */
    void addStandbyCluster(String clusterName, Long clusterId);

    void removeStandbyCluster(String clusterName, Long obClusterId);

    List<ObStandbyStatus> listObStandbyStatus();

    SnapshotSchemaVersion getSnapshotSchemaVersion();

    // upgrade

    void beginUpgrade();

    void endUpgrade();

    /**
     * Scoped to one server by IP and port. listUnrefreshedTenant takes no server and returns
     * tenant names rather than a count.
     */
    Long getUnrefreshedTenantCount(String svrIp, Integer port);

    List<String> listUnrefreshedTenant();

    Long getTmpReplicaCount();

    int getCompactionTabletCount();

    boolean existsEnabledDynamicPartitionTable();

    // zones

    List<ObZone> listZones();

    void addZone(String zoneName, String regionName);

    /**
     * Unlike addZone, which sets only the region, this also sets the idc.
     */
    void alterZone(String zoneName, String region, String idc);

    void stopZone(String zoneName);

    void startZone(String zoneName);

    void deleteZone(String zoneName);

    /**
     * The path, access info and attribute describe the destination. dropSharedStorageDest removes
     * it using only the path and zone.
     */
    void addSharedStorageDest(String path, String accessInfo, String attribute, String zoneName);

    void dropSharedStorageDest(String path, String zoneName);

    boolean existsZoneStorage(String zoneName);

    // servers

    List<RootService> listRootService();

    void reportReplica(String svrIp, Integer svrPort);

    List<ObServer> listServers();

    ObServer getServer(String svrIp, Integer svrPort);

    void addServer(String zoneName, String svrIp, Integer svrPort);

    /**
     * Here the address parameter is named server rather than svrIp as in the other server methods;
     * the port is still passed separately.
     */
    void deleteServer(String zoneName, String server, Integer svrPort);

    void stopServer(String svrIp, Integer svrPort);

    void startServer(String svrIp, Integer svrPort);

    List<ObServer> listOcsAgentServers();

    void deleteOcsAgentServerByIp(String svrIps);

    // backup tasks running on the cluster

    List<ObDataBackupTask> listRunningDataBackupTasks();

    List<ObLogBackupTask> listRunningLogBackupTasks();

    // IO calibration

    void runIoCalibrationJob(String svrIp, Integer svrPort);

    /**
     * Writes the measured IO figures of one server back to the cluster. An operator that cannot
     * do this refuses.
     */
    default void refreshIoCalibrationJob(String svrIp, Integer svrPort, String sqlParams) {
        throw new UnsupportedOperationException("refreshIoCalibrationJob");
    }

    /**
     * Gives the state of the calibration job on one server; getIoCalibrationOutput returns the
     * measured figures as a list.
     */
    IoCalibrationInfo getIoCalibrationInfo(String svrIp, Integer svrPort);

    List<IoCalibrationOutput> getIoCalibrationOutput(String svrIp, Integer svrPort);

    /**
     * Starts the rootservice's inspection of the cluster after an upgrade.
     */
    void runRootInspect();

    /**
     * What the last root inspection found wrong; empty (or null) when nothing.
     */
    List<String> listUpgradeInspectFailedInfo();

    void upgradeVirtualSchema();

    // major compaction of the whole cluster (before 4.0)

    ObClusterCompaction getClusterCompaction();

    /**
     * Triggers the cluster-wide major compaction whose state getClusterCompaction reports.
     */
    void triggerCompaction();

    // event history, a page at a time

    List<RootServiceEvent> listRootServiceEvents(Timestamp startTime, Timestamp endTime,
            Map<String, List<String>> excludedModuleEvents, Integer limit, Integer offset);

    /**
     * Uses the same time window and paging as listRootServiceEvents: limit caps the rows and
     * offset skips earlier ones, so page n of size s uses limit s and offset n times s. The map
     * lists the module events to leave out.
     */
    List<ServerEvent> listServerEvents(Timestamp startTime, Timestamp endTime,
            Map<String, List<String>> excludeModuleEvents, Integer limit, Integer offset);
}
