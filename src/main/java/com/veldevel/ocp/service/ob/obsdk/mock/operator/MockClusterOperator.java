/*
 * Implements ClusterOperator entirely in memory. Query methods return fixed sample objects, empty
 * lists, zero, false or null. Every void operation, such as a zone, server, upgrade, storage or
 * switchover call, has an empty body and returns normally. Nothing is stored between calls, so a
 * later call never sees the effect of an earlier one and no call order is required. The sample
 * data agrees across methods: the cluster is cluster1 with id 1, zones zone1 to zone3 recur in the
 * zone, root service and server lists, and the first entry of each server list hosts the root
 * service.
 */
package com.veldevel.ocp.service.ob.obsdk.mock.operator;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.backup.core.obsdk.model.ObRestoreTask;
import com.veldevel.ocp.obsdk.enums.PartitionRole;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshDelayDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmMViewRefreshResultDTO;
import com.veldevel.ocp.obsdk.operator.cluster.dto.OcpAlarmSessionKillResult;
import com.veldevel.ocp.obsdk.operator.cluster.model.IoCalibrationInfo;
import com.veldevel.ocp.obsdk.operator.cluster.model.IoCalibrationOutput;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCgroupConfig;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCharset;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCluster;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObClusterCompaction;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObCollation;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObLicense;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObRpcInfoGroupByIpAndPcode;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObStandbyStatus;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTable;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantMinTableScn;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObWaitEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZone;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObZoneStorage;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootService;
import com.veldevel.ocp.obsdk.operator.cluster.model.RootServiceEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.ServerEvent;
import com.veldevel.ocp.obsdk.operator.cluster.model.SnapshotSchemaVersion;
import com.veldevel.ocp.obsdk.operator.cluster.model.SwitchOverInfo;

import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * Has no fields, and each getter creates its result objects anew on every call, so a caller that
 * modifies a returned object does not affect later calls.
 */
public class MockClusterOperator implements ClusterOperator {

    /**
     * Returns null rather than a list whatever the arguments, so a caller that iterates the result
     * must check for null first.
     */
    public List<String> listUpgradeInspectFailedInfo() {
        return null;
    }

    @Override
    public String getObVersion() {
        // The version string is a constant, the same on every call, so any caller branching on the
        // version always takes the same path.
        return "2.2.0";
    }

    @Override
    public void verifyAllowStandby() {}

    @Override
    public void switchoverToStandby() {}

    @Override
    public void switchoverToPrimary() {}

    @Override
    public void dataLossFailover() {}

    public void verifyDisconnectStandbyCluster(String clusterName, Long obClusterId, String newClusterName) {}

    @Override
    public void disconnectStandbyCluster(String clusterName, Long obClusterId, String newClusterName) {}

    @Override
    public SwitchOverInfo getSwitchOverInfo() {
        // Reports a fixed status and message that do not depend on the switchover calls above,
        // since those keep no state.
        SwitchOverInfo switchOverInfo = new SwitchOverInfo();
        switchOverInfo.setSwitchoverStatus("NOT ALLOW");
        switchOverInfo.setSwitchoverInfo("NO CLUSTER IN SWITCHING");
        return switchOverInfo;
    }

    public void upgradeVirtualSchema() {}

    @Override
    public Long getUnsyncClogCount() {
        // Always zero, as are the unrefreshed tenant count and temporary replica count below.
        return 0L;
    }

    @Override
    public void removeStandbyCluster(String clusterName, Long obClusterId) {}

    public List<ServerEvent> listServerEvents(Timestamp startTime, Timestamp endTime,
            Map<String, List<String>> excludeModuleEvents, Integer limit, Integer offset) {
        // Ignores the time window, exclusions, limit and offset, and always returns an immutable
        // empty list.
        return Collections.emptyList();
    }

    @Override
    public Long getUnrefreshedTenantCount(String svrIp, Integer port) {
        return 0L;
    }

    @Override
    public List<String> listUnrefreshedTenant() {
        // A new mutable list on each call, unlike the immutable empty lists returned by
        // Collections.emptyList elsewhere in this class.
        return new ArrayList<>();
    }

    @Override
    public void beginUpgrade() {}

    @Override
    public void endUpgrade() {}

    public void runRootInspect() {}

    @Override
    public ObCluster getCluster() {
        // Builds a primary cluster with id 1 and name cluster1. The standby entry from
        // listObStandbyStatus reuses that name with id 2.
        ObCluster obCluster = new ObCluster();
        obCluster.setClusterId(1L);
        obCluster.setClusterName("cluster1");
        obCluster.setClusterRole("PRIMARY");
        obCluster.setClusterStatus("VALID");
        obCluster.setCurrentScn(1582365975444696L);
        obCluster.setStandbyBecamePrimaryScn(0L);
        obCluster.setDelayTime(2.45);
        // The creation time is the current time minus one day, read at each call, so two calls a
        // moment apart return slightly different timestamps.
        obCluster.setCreated(Timestamp.from(OffsetDateTime.now().minusDays(1).toInstant()));
        return obCluster;
    }

    public List<ObTenantMinTableScn> listObTenantTableScn() {
        // Produces one entry for each of tenants 1, 2 and 3, in that order.
        return Stream.of(1, 2, 3).map((t) -> {
            ObTenantMinTableScn obTenantMinTableScn = new ObTenantMinTableScn();
            obTenantMinTableScn.setTenantId((long) t);
            // Each value is System.nanoTime divided by 1000, read separately for each field and
            // tenant, so the values change on every call and have an arbitrary origin unrelated to
            // wall-clock time.
            obTenantMinTableScn.setMinSysTableScn(System.nanoTime() / 1000);
            obTenantMinTableScn.setMinUserTableScn(System.nanoTime() / 1000);
            return obTenantMinTableScn;
        }).collect(Collectors.toList());
    }

    @Override
    public List<ObStandbyStatus> listObStandbyStatus() {
        // Returns exactly one standby entry: a physical standby with cluster id 2, status VALID
        // and synchronization status OK.
        ObStandbyStatus obStandbyStatus = new ObStandbyStatus();
        obStandbyStatus.setClusterId(2L);
        obStandbyStatus.setClusterName("cluster1");
        obStandbyStatus.setClusterRole("PHYSICAL STANDBY");
        obStandbyStatus.setClusterStatus("VALID");
        obStandbyStatus.setCurrentScn(1582365977733464L);
        // The root service list is a constant string with three semicolon-separated entries; it is
        // not derived from listRootService.
        obStandbyStatus.setRootserviceList(
                "10.244.4.38:50000:50035;10.244.4.62:50006:50041;10.244.4.50:50004:50039");
        obStandbyStatus.setSynchronizationStatus("OK");

        return Collections.singletonList(obStandbyStatus);
    }

    public void activateStandby() {}

    @Override
    public void reportReplica(String svrIp, Integer svrPort) {}

    @Override
    public List<RootService> listRootService() {
        return IntStream.range(1, 4).mapToObj(id -> {
            RootService rs = new RootService();
            // Only id 1 is leader and ids 2 and 3 are followers, so exactly one leader is
            // reported.
            if (id == 1) {
                rs.setRole(PartitionRole.LEADER);
            } else {
                rs.setRole(PartitionRole.FOLLOWER);
            }
            rs.setSvrIp("10.10.10." + id);
            rs.setSvrPort(2882);
            rs.setZone("zone" + id);
            return rs;
        }).collect(Collectors.toList());
    }

    @Override
    public void alterZone(String zoneName, String region, String idc) {}

    @Override
    public void stopZone(String zoneName) {}

    @Override
    public void startZone(String zoneName) {}

    @Override
    public List<ObZone> listZones() {
        // Three zones, zone1 to zone3, in idc1 to idc3 and one shared region, all idle, not timed
        // out, and with every merge version set to 10.
        return Stream.of(1, 2, 3).map(t -> {
            ObZone zone = new ObZone();
            zone.setMergeStatus("IDLE");
            zone.setZone("zone" + t);
            zone.setAllMergedVersion(10L);
            zone.setLastMergedVersion(10L);
            zone.setBroadcastVersion(10L);
            zone.setMergeTimeout(false);
            zone.setIdc("idc" + t);
            zone.setRegion("HANGZHOU");
            // Merge start and last merged times are the same constants for every zone, with the
            // last merge time later than the start.
            zone.setMergeStartTime(10000000L);
            zone.setLastMergedTime(20000000L);
            return zone;
        }).collect(Collectors.toList());
    }

    public ObClusterCompaction getClusterCompaction() {
        // Reports frozen and broadcast version 10, last merged version 9, status IDLE and no merge
        // error, independent of listZones.
        ObClusterCompaction clusterCompaction = new ObClusterCompaction();
        clusterCompaction.setCluster("TC-1");
        clusterCompaction.setFrozenVersion(10L);
        clusterCompaction.setGlobalBroadcastVersion(10L);
        clusterCompaction.setMergeStatus("IDLE");
        clusterCompaction.setMergeError(false);
        clusterCompaction.setLastMergedVersion(9L);
        clusterCompaction.setFrozenTime(1000L);
        return clusterCompaction;
    }

    @Override
    public void stopServer(String svrIp, Integer svrPort) {}

    @Override
    public void startServer(String svrIp, Integer svrPort) {}

    @Override
    public List<ObServer> listServers() {
        return LongStream.range(1, 6).mapToObj((idx) -> {
            ObServer obServer = new ObServer();
            obServer.setSvrIp("1.1.1." + idx);
            obServer.setSvrPort(2882);
            obServer.setInnerPort(2881);
            // Only the first server carries the root server flag.
            if (idx == 1) {
                obServer.setWithRootserver(true);
            } else {
                obServer.setWithRootserver(false);
            }
            // Zones cycle by index modulo 3: indices 1 and 4 go to zone1, 2 and 5 to zone2, and 3
            // to zone3, so zone1 and zone2 get two servers each and zone3 gets one. The three
            // checks cover every remainder without overlap, so each server gets exactly one zone.
            if (idx % 3 == 1) {
                obServer.setZone("zone1");
            }
            if (idx % 3 == 2) {
                obServer.setZone("zone2");
            }
            if (idx % 3 == 0) {
                obServer.setZone("zone3");
            }
            obServer.setStatus("active");
            return obServer;
        }).collect(Collectors.toList());
    }

    @Override
    public ObServer getServer(String svrIp, Integer svrPort) {
        // Echoes the requested address and port and always places the server in zone1, even for
        // addresses that listServers assigns to another zone.
        ObServer obServer = new ObServer();
        obServer.setZone("zone1");
        obServer.setSvrIp(svrIp);
        obServer.setSvrPort(svrPort);
        // A stop time of zero is reported for every server.
        obServer.setStopTime(0L);
        return obServer;
    }

    public void triggerCompaction() {}

    public void clearCompactionErrorFlag() {}

    @Override
    public void addServer(String zoneName, String svrIp, Integer svrPort) {}

    @Override
    public void deleteServer(String zoneName, String server, Integer svrPort) {}

    public List<ObCharset> showCharset() {
        // Two charsets in fixed order: binary with a maximum length of 1 and utf8mb4 with 4, each
        // naming its default collation.
        List<ObCharset> obCharsetList = new ArrayList<>();
        ObCharset charset = new ObCharset();
        charset.setCharset("binary");
        charset.setDefaultCollation("binary");
        charset.setDescription("Binary pseudo charset");
        charset.setMaxLen(1);
        obCharsetList.add(charset);
        ObCharset charset1 = new ObCharset();
        charset1.setCharset("utf8mb4");
        charset1.setDefaultCollation("utf8mb4_general_ci");
        charset1.setDescription("UTF-8 Unicode");
        charset1.setMaxLen(4);
        obCharsetList.add(charset1);
        return obCharsetList;
    }

    public List<ObCollation> showCollation() {
        // Each row holds, in order, the collation name, its charset, the numeric id and the
        // default flag. Yes marks the charset's default and an empty string marks the others.
        // Every charset listed has exactly one Yes row, and utf8mb4_general_ci agrees with the
        // default given by showCharset.
        List<List<Object>> dataList = Arrays.asList(
                Arrays.asList("binary", "binary", 63L, "Yes"),
                Arrays.asList("gb18030_bin", "gb18030", 249L, ""),
                Arrays.asList("gb18030_chinese_ci", "gb18030", 248L, "Yes"),
                Arrays.asList("gbk_bin", "gbk", 87L, ""),
                Arrays.asList("gbk_chinese_ci", "gbk", 28L, "Yes"),
                Arrays.asList("utf16_bin", "utf16", 55L, ""),
                Arrays.asList("utf16_general_ci", "utf16", 54L, "Yes"),
                Arrays.asList("utf16_unicode_ci", "utf16", 101L, ""),
                Arrays.asList("utf8mb4_bin", "utf8mb4", 46L, ""),
                Arrays.asList("utf8mb4_general_ci", "utf8mb4", 45L, "Yes"),
                Arrays.asList("utf8mb4_unicode_ci", "utf8mb4", 224L, "")
        );
        // Maps each row by position onto a new collation, so the result keeps the row order above.
        return dataList.stream().map(list -> {
            ObCollation collation = new ObCollation();
            collation.setCollation(list.get(0));
            collation.setCharset(list.get(1));
            collation.setId(list.get(2));
            collation.setIsDefault(list.get(3));
            return collation;
        }).collect(Collectors.toList());
    }

    @Override
    public void addZone(String zoneName, String regionName) {}

    @Override
    public Long getTmpReplicaCount() {
        return 0L;
    }

    @Override
    public void deleteZone(String zoneName) {}

    @Override
    public void addSharedStorageDest(String path, String accessInfo, String attribute, String zoneName) {}

    @Override
    public void dropSharedStorageDest(String path, String zoneName) {}

    public void changeSharedStorageDestAccessInfo(String path, String accessInfo, String region) {}

    public void changeSharedStorageDestAttribute(String path, String attribute) {}

    @Override
    public boolean existsZoneStorage(String zoneName) {
        // No zone ever has storage, and listZoneStorages below is empty to match.
        return false;
    }

    public List<ObZoneStorage> listZoneStorages() {
        return Collections.emptyList();
    }

    public List<RootServiceEvent> listRootServiceEvents(
            Timestamp startTime, Timestamp endTime, Integer limit, Integer offset) {
        // The offset is unboxed for this comparison, so it must not be null. An offset up to 5
        // yields the full set and a larger one yields an empty list: offset 0 or 5 gives five
        // events, and offset 6 gives none.
        if (offset > 5) {
            return Collections.EMPTY_LIST;
        }
        // The five events ignore the time range and limit. Event i has its module, event, and name
        // and value fields suffixed with i, and every event carries the same root service address
        // and port.
        return Stream.of(1, 2, 3, 4, 5).map((i) -> {
            RootServiceEvent event = new RootServiceEvent();
            // Creation times are read as each event is built, so they lie within startTime and
            // endTime only when that range covers the current time.
            event.setGmtCreate(new Timestamp(System.currentTimeMillis()));
            event.setModule("module" + i);
            event.setEvent("event" + i);
            event.setName1("name1-" + i);
            event.setValue1("value1-" + i);
            event.setName2("name2-" + i);
            event.setValue2("value2-" + i);
            event.setName3("name3-" + i);
            event.setValue3("value3-" + i);
            event.setName4("name4-" + i);
            event.setValue4("value4-" + i);
            event.setRsSvrIp("localhost");
            event.setRsSvrPort("2888");
            return event;
        }).collect(Collectors.toList());
    }

    public List<RootServiceEvent> listRootServiceEvents(Timestamp startTime, Timestamp endTime,
            Map<String, List<String>> excludedModuleEvents, Integer limit, Integer offset) {
        // Drops the exclusion map and delegates, so the same offset rule and the same five events
        // apply.
        return listRootServiceEvents(startTime, endTime, limit, offset);
    }

    public List<RootServiceEvent> listRootServiceEventsLike(String eventLike, Timestamp startTime, Timestamp endTime) {
        // Ignores the pattern and time range and returns the same five events as
        // listRootServiceEvents, without its offset check.
        return Stream.of(1, 2, 3, 4, 5).map((i) -> {
            RootServiceEvent event = new RootServiceEvent();
            event.setGmtCreate(new Timestamp(System.currentTimeMillis()));
            event.setModule("module" + i);
            event.setEvent("event" + i);
            event.setName1("name1-" + i);
            event.setValue1("value1-" + i);
            event.setName2("name2-" + i);
            event.setValue2("value2-" + i);
            event.setName3("name3-" + i);
            event.setValue3("value3-" + i);
            event.setName4("name4-" + i);
            event.setValue4("value4-" + i);
            event.setRsSvrIp("localhost");
            event.setRsSvrPort("2888");
            return event;
        }).collect(Collectors.toList());
    }

    @Override
    public void addStandbyCluster(String clusterName, Long clusterId) {}

    /**
     * Returns null. So do the time zone, RPC info, backup and restore task lists, table row
     * counts, version string and edition name below.
     */
    public List<ObWaitEvent> listWaitEventInfo(Long clusterId) {
        return null;
    }

    public ZoneId getSystemTenantTimeZone() {
        return null;
    }

    public List<ObRpcInfoGroupByIpAndPcode> listRpcInfo() {
        return null;
    }

    @Override
    public List<ObDataBackupTask> listRunningDataBackupTasks() {
        return null;
    }

    @Override
    public List<ObLogBackupTask> listRunningLogBackupTasks() {
        return null;
    }

    public List<ObRestoreTask> listRunningRestoreTasks() {
        return null;
    }

    public boolean isTableExists(String tableName) {
        // No table is ever reported as existing.
        return false;
    }

    public List<ObTable> listTableRowCnt(Long tenantId, Long databaseId) {
        return null;
    }

    public String selectVersionStr() {
        return null;
    }

    @Override
    public String getEditionName() {
        return null;
    }

    @Override
    public void runIoCalibrationJob(String svrIp, Integer svrPort) {
    }

    @Override
    public IoCalibrationInfo getIoCalibrationInfo(String svrIp, Integer svrPort) {
        // Returns a newly constructed info object without setting any of its fields.
        return new IoCalibrationInfo();
    }

    @Override
    public List<IoCalibrationOutput> getIoCalibrationOutput(String svrIp, Integer svrPort) {
        return new ArrayList<>();
    }

    @Override
    public SnapshotSchemaVersion getSnapshotSchemaVersion() {
        return null;
    }

    @Override
    public List<ObServer> listOcsAgentServers() {
        // Lists no agent servers, and deleteOcsAgentServerByIp below does nothing for any input.
        return new ArrayList<>();
    }

    @Override
    public void deleteOcsAgentServerByIp(String svrIps) {

    }

    public Boolean isStandalone() {
        // Returns a null Boolean, so unboxing the result into a boolean throws
        // NullPointerException.
        return null;
    }

    @Override
    public int getCompactionTabletCount() {
        // Reports zero tablets in compaction, and the next method reports no dynamic partition
        // tables.
        return 0;
    }

    @Override
    public boolean existsEnabledDynamicPartitionTable() {
        return false;
    }

    public void loadObLicenseFile(String filePath) {

    }

    public ObLicense getLicenseDetails() {
        return null;
    }

    public int getDivisionSplitNum() {
        return 0;
    }

    public Map<String, Long> getAutoTableTypeMap() {
        // Each of the three auto table maps is built with Map.of, so it is immutable, holds
        // exactly two entries valued 11 and 112, and has no guaranteed iteration order.
        return Map.of("USER_TABLE", 11L, "USER_INDEX", 112L);
    }

    public Map<String, Long> getAutoTableStoreMap() {
        return Map.of("COLUMN", 11L, "ROW", 112L);
    }

    public Map<String, Long> getAutoTablePartTypeMap() {
        return Map.of("NONE_PARTITIONED_TABLE", 11L, "LEVEL_ONE_PARTITIONED_TABLE", 112L);
    }

    /**
     * These alarm lists, and the cgroup and session kill lists below, are all immutable empty
     * lists.
     */
    public List<OcpAlarmMViewRefreshResultDTO> getMViewRefreshResultDtoList() {
        return Collections.emptyList();
    }

    public List<OcpAlarmMViewRefreshDelayDTO> getMViewRefreshDelayDtoList() {
        return Collections.emptyList();
    }

    public List<ObCgroupConfig> listCgroupConfig() {
        return Collections.emptyList();
    }

    public boolean isMysqlPluginEnabled() {
        return false;
    }

    public List<OcpAlarmSessionKillResult> getSessionKillResult() {
        return Collections.emptyList();
    }
}
