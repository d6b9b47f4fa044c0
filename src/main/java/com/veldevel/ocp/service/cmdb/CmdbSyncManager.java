/*
 * Keeps a CMDB and the local host inventory in step in both directions, and hands one-off CMDB
 * writes to a task executor. A scheduler started in the constructor runs syncHostInfo, which first
 * queues host creation for CMDB servers in the selected app groups whose IP matches no local host,
 * then groups local hosts by the cluster using them, creates app groups missing in CMDB and pushes
 * group and state changes. Both scheduled jobs act only on the node leading the distributed
 * service named by SERVICE_NAME_OF_CMDB_SYNCER. Failures are logged, not thrown to callers.
 */
package com.veldevel.ocp.service.cmdb;

import com.google.common.collect.Lists;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.distributed.service.DistributedService;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.host.HostOverview;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.cmdb.client.CmdbClient;
import com.veldevel.ocp.service.cmdb.model.AppGroup;
import com.veldevel.ocp.service.cmdb.model.CmdbConfig;
import com.veldevel.ocp.service.cmdb.model.CmdbServer;
import com.veldevel.ocp.service.cmdb.model.CreateHostProperty;
import com.veldevel.ocp.service.cmdb.model.ServerState;
import com.veldevel.ocp.service.cmdb.model.UpdateAppGroupProperty;
import com.veldevel.ocp.service.cmdb.model.UpdateServerStateProperty;
import com.veldevel.ocp.service.cmdb.runner.CreateHostRunner;
import com.veldevel.ocp.service.cmdb.runner.LoadPrivateKeyRunner;
import com.veldevel.ocp.service.cmdb.runner.UpdateAppGroupRunner;
import com.veldevel.ocp.service.cmdb.runner.UpdateServerStateRunner;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@Slf4j
@Deprecated(forRemoval = true)
public class CmdbSyncManager {

    private static final String SERVICE_NAME_OF_CMDB_SYNCER = "CMDB_SYNCER";
    /**
     * Keyed by host status value and filled by the static block; a host whose status is not a key
     * gets no derived state, so its CMDB server keeps the state CMDB already holds.
     */
    private static final Map<String, ServerState> OCP_HOST_STATUS_TO_CMDB_STATE_MAP = new HashMap<>();
    private final CmdbConfig cmdbConfig;
    private final CmdbClient cmdbClient;
    private final DistributedServiceManager serviceManager;
    private final ThreadPoolTaskExecutor cmdbSyncTaskExecutor;
    private final ThreadPoolTaskScheduler cmdbSyncHostScheduler;
    private final HostService hostService;
    private final ClusterDaoManager clusterDaoManager;

    public CmdbSyncManager(CmdbConfig config,
            ThreadPoolTaskExecutor taskExecutor, ThreadPoolTaskScheduler taskScheduler,
            DistributedServiceManager serviceManager, HostService hostService, ClusterDaoManager clusterDaoManager) {
        cmdbConfig = config;
        cmdbClient = new CmdbClient(config);
        this.serviceManager = serviceManager;
        this.hostService = hostService;
        this.clusterDaoManager = clusterDaoManager;
        cmdbSyncTaskExecutor = taskExecutor;
        cmdbSyncHostScheduler = taskScheduler;
        // Fixed delay: the first run starts 60 seconds after construction, and each later run
        // starts syncInterval seconds after the previous one ends, so with 300 a slow run never
        // overlaps the next.
        cmdbSyncHostScheduler.scheduleWithFixedDelay(this::syncHostInfo,
                Instant.now().plusSeconds(60),
                Duration.ofSeconds((config.getSyncInterval())));
    }

    /**
     * Spring runs this 5 seconds after startup and then 60 seconds after each run ends; only the
     * leader submits the loader task.
     */
    @Scheduled(initialDelay = 5000L, fixedDelay = 60000L)
    public void syncPrivateKeyFromLocal() {
        try {
            if (isLeader()) {
                cmdbSyncTaskExecutor.submit(new LoadPrivateKeyRunner(cmdbConfig));
            }
        } catch (Exception ex) {
            // Only the message and the cause are passed as placeholders, so no stack trace is
            // logged, and cause prints null when there is none.
            log.warn("[CMDB]:Failed to sync private key from local to vault,"
                    + "errMsg:{}, cause:{}", ex.getMessage(), ex.getCause());
        }
    }

    /**
     * Returns as soon as the task is queued; the CMDB call and any failure happen later on an
     * executor thread, not in the caller.
     */
    public void updateCmdbServerState(UpdateServerStateProperty property) {
        cmdbSyncTaskExecutor.submit(new UpdateServerStateRunner(cmdbClient, property));
        log.info("[CMDB]:Submitted update cmdb server state task:{}", property);
    }

    /**
     * Asynchronous like updateCmdbServerState; the log line confirms submission, not success.
     */
    public void updateCmdbAppGroup(UpdateAppGroupProperty property) {
        cmdbSyncTaskExecutor.submit(new UpdateAppGroupRunner(cmdbClient, property));
        log.info("[CMDB]:Submitted update cmdb app group task:{}", property);
    }

    /**
     * Also used by syncCmdbServerToOcp, once per CMDB server with no matching local host.
     */
    public void createHost(CreateHostProperty property) {
        cmdbSyncTaskExecutor.submit(new CreateHostRunner(property));
        log.info("[CMDB]:Submitted create host task:{}", property);
    }

    /**
     * CMDB-to-local runs before local-to-CMDB, but the host creations it queues run asynchronously
     * and may not be visible to the second step in the same run; an exception in the first step
     * skips the second.
     */
    public void syncHostInfo() {
        try {
            if (isLeader()) {
                syncCmdbServerToOcp();
                syncOcpInfoToCmdb();
            }
        } catch (Exception ex) {
            log.warn("[CMDB]:Failed to sync host info between ocp and cmdb. errMsg:{}, cause:{}",
                    ex.getMessage(), ex.getCause());
        }
    }

    private void syncCmdbServerToOcp() {
        log.info("[CMDB]:begin to sync cmdb server to ocp");
        String appName = cmdbConfig.getAppName();
        List<String> syncAppGroups = cmdbConfig.getSyncAppGroups();
        List<AppGroup> appGroups = cmdbClient.listAppGroupsByApp(appName);
        // A "*" entry selects every group of the app, otherwise names must match exactly; groups
        // [a, b, c] with config [b] yield [b].
        List<String> appGroupNames = appGroups.stream().map(AppGroup::getName)
                .filter(groupName -> syncAppGroups.contains("*") || syncAppGroups.contains(groupName))
                .collect(Collectors.toList());
        List<CmdbServer> cmdbServers = cmdbClient.listCmdbServersByAppGroups(appGroupNames);
        log.info("[CMDB]:List cmdb server, result={}", cmdbServers);
        if (cmdbServers == null || cmdbServers.isEmpty()) {
            log.info("[CMDB]:app group having no servers, appGroups=" + String.join(",", appGroupNames));
            return;
        }
        List<HostOverview> hosts = hostService.findAll();
        Set<String> ocpIpSet = hosts.stream().map(
                HostOverview::getInnerIpAddress).collect(Collectors.toSet());
        // Drops servers whose IP already equals a local host's inner IP, then drops servers with
        // no IP, leaving only servers that need a new host.
        cmdbServers.removeIf(cmdbServer -> ocpIpSet.contains(cmdbServer.getIp()));
        cmdbServers.removeIf(cmdbServer -> StringUtils.isEmpty(cmdbServer.getIp()));
        if (cmdbServers.isEmpty()) {
            log.info("[CMDB]:All server synced.");
            return;
        }
        cmdbServers.forEach(cmdbServer -> {
            CreateHostProperty property = CreateHostProperty.builder().cmdbServer(cmdbServer).build();
            createHost(property);
        });
    }

    private void syncOcpInfoToCmdb() {
        log.info("[CMDB]:Begin to sync ocp info to cmdb");
        Map<String, List<HostOverview>> clusterHostsMap = buildClusterHostsMapping();

        createMissingAppGroups(clusterHostsMap.keySet());
        syncAppGroupAndState(clusterHostsMap);
    }

    private void syncAppGroupAndState(Map<String, List<HostOverview>> clusterHostsMap) {
        List<HostOverview> hosts = hostService.findAll();
        // Maps inner IP to the CMDB state derived from host status, e.g. an ONLINE host gives
        // WORKING_ONLINE; hosts with unmapped status are left out, and when two hosts share an IP
        // the first one's state wins.
        Map<String, ServerState> ipServerStateMap = hosts.stream()
                .filter(
                        host -> OCP_HOST_STATUS_TO_CMDB_STATE_MAP
                                .containsKey(host.getStatus().getValue()))
                .collect(Collectors.toMap(
                        HostOverview::getInnerIpAddress,
                        o -> OCP_HOST_STATUS_TO_CMDB_STATE_MAP.get(o.getStatus().getValue()),
                        (o1, o2) -> o1));

        // Each app group is synced in its own try, so one failing group does not stop the rest.
        for (String clusterName : clusterHostsMap.keySet()) {
            try {
                doSyncAppGroupAndState(clusterName, clusterHostsMap.get(clusterName), ipServerStateMap);
                log.info("[CMDB]:Sync cluster info to cmdb success. appGroup:{}", clusterName);
            } catch (Exception e) {
                log.info("[CMDB]:Sync cluster info to cmdb fail.", e);
            }
        }
    }

    private void doSyncAppGroupAndState(String appGroup, List<HostOverview> hosts,
            Map<String, ServerState> ipServerStateMap) {
        List<String> clusterObServerIpList = hosts.stream()
                .map(HostOverview::getInnerIpAddress)
                .collect(Collectors.toList());
        List<CmdbServer> cmdbServers = cmdbClient.listServerByIpIn(clusterObServerIpList);
        if (cmdbServers == null || cmdbServers.isEmpty()) {
            return;
        }
        // Buckets CMDB servers by target state: the derived state when the IP belongs to a local
        // host, otherwise the state CMDB already reports; fromValue is evaluated for every server
        // because getOrDefault takes its default eagerly.
        Map<ServerState, List<CmdbServer>> serverStateCmdbServerMap =
                cmdbServers.stream()
                        .collect(Collectors.groupingBy(
                                cmdbServer -> ipServerStateMap.getOrDefault(cmdbServer.getIp(),
                                        ServerState.fromValue(cmdbServer.getAppServerState()))));

        for (Map.Entry<ServerState, List<CmdbServer>> entry : serverStateCmdbServerMap.entrySet()) {
            ServerState serverState = entry.getKey();
            List<CmdbServer> servers = entry.getValue();
            // Keeps only servers whose current state or app group differs from the target; a
            // server in group X that is WORKING_ONLINE, targeted at group Y with WORKING_ONLINE,
            // is kept because of the group mismatch.
            List<String> cmdbSnList = servers.stream()
                    .filter(server -> serverState != ServerState.fromValue(server.getAppServerState())
                            || !appGroup.equals(server.getAppGroupName()))
                    .map(CmdbServer::getSn)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(cmdbSnList)) {
                try {
                    // One call per state bucket moves all listed serial numbers into appGroup with
                    // serverState; a failure is logged and the other buckets still run.
                    cmdbClient.updateServer(cmdbSnList, appGroup, serverState);
                    log.info("[CMDB]:Update cmdb servers success, cmdbSnList:{}, appGroup:{}, serverState:{}",
                            cmdbSnList, appGroup, serverState);
                } catch (Exception e) {
                    log.warn("[CMDB]:Update cmdb item fail.", e);
                }
            }

        }
    }

    private void createMissingAppGroups(Set<String> clusterNames) {
        List<AppGroup> appGroups = cmdbClient.listAppGroupsByNameIn(clusterNames);
        List<String> existAppGroupNames = appGroups.stream().map(AppGroup::getName).collect(Collectors.toList());
        // Blank names are skipped and comparison is exact, so only names CMDB did not return are
        // created.
        List<String> missingAppGroupNames = clusterNames.stream().filter(StringUtils::isNotEmpty)
                .filter(s -> !existAppGroupNames.contains(s))
                .collect(Collectors.toList());
        for (String appGroup : missingAppGroupNames) {
            // Each creation uses the app, schema, PEs and employee groups from config; an
            // exception here propagates and skips syncAppGroupAndState for this run.
            Long appGroupId = cmdbClient.addAppGroup(appGroup, cmdbConfig.getAppName(),
                    cmdbConfig.getSchemaName(), cmdbConfig.getPes(), cmdbConfig.getEmployeeGroupNames());
            log.info("[CMDB]:Created missing appGroup, name={}, id={}", appGroup, appGroupId);
        }
    }

    private Map<String, List<HostOverview>> buildClusterHostsMapping() {
        // Capacity 5 is only a sizing hint; the map grows with the number of clusters.
        Map<String, List<HostOverview>> clusterHostsMap = new HashMap<>(5);
        // Collectors.toMap without a merge function throws IllegalStateException if two hosts
        // share an id.
        Map<Long, HostOverview> id2HostMap = hostService.findAll().stream()
                .collect(Collectors.toMap(HostOverview::getId, h -> h));
        List<ObClusterEntity> clusters = clusterDaoManager.allCluster();
        clusters.forEach(cluster -> {
            List<ObServerEntity> servers = cluster.getServers();
            List<HostOverview> hosts = servers.stream()
                    .map(server -> id2HostMap.remove(server.getHostId()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // computeIfAbsent merges the host lists of clusters that share a name.
            clusterHostsMap.computeIfAbsent(cluster.getName(), key -> Lists.newArrayList()).addAll(hosts);
        });
        // hosts not used by any cluster go to the buffer app group
        clusterHostsMap.put(cmdbConfig.getBufferAppGroup(), Lists.newArrayList(id2HostMap.values()));
        // If a cluster has the same name as the buffer app group, the put above replaced its host
        // list with the unused hosts.
        return clusterHostsMap;
    }

    @PreDestroy
    private void preDestroy() {
        // Releases the client when the container destroys this bean.
        cmdbClient.close();
    }

    private boolean isLeader() {
        DistributedService localService = serviceManager.getLocalService(SERVICE_NAME_OF_CMDB_SYNCER);
        // With no local service registered under the syncer name this returns false, so the node
        // never syncs.
        return !Objects.isNull(localService) && localService.isLeader();
    }

    static {
        // Maps local host status values to CMDB server states; statuses not listed here get no
        // derived state.
        OCP_HOST_STATUS_TO_CMDB_STATE_MAP.put("NEW", ServerState.READY);
        OCP_HOST_STATUS_TO_CMDB_STATE_MAP.put("ONLINE", ServerState.WORKING_ONLINE);
        OCP_HOST_STATUS_TO_CMDB_STATE_MAP.put("OFFLINE", ServerState.WORKING_OFFLINE);
        OCP_HOST_STATUS_TO_CMDB_STATE_MAP.put("AVAILABLE", ServerState.BUFFER);
    }

}
