/*
 * Collects runtime statistics for this node and for the cluster: OB SDK connector holders, thread
 * pools, connection pools and scheduled jobs. Each *Local method reads local sources and tags the
 * result with this server's id. Each *All method first calls its *Local counterpart, then sends a
 * GET for the matching path through NodeRpcDispatcher. It keeps only successful, non-null replies
 * and puts the local result ahead of them. Connection-pool and scheduled-job stats rely on
 * optional providers: a missing provider yields a null local result, which the *All methods skip.
 * Scheduled jobs are merged per job id across nodes instead of being listed per node.
 */
package com.veldevel.ocp.service.app;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.rpc.NodeCallResult;
import com.veldevel.ocp.core.rpc.NodeRpcDispatcher;
import com.veldevel.ocp.core.thread.ThreadPoolManager;
import com.veldevel.ocp.core.thread.model.ForkJoinPoolStats;
import com.veldevel.ocp.core.thread.model.TaskExecutorStats;
import com.veldevel.ocp.core.thread.model.TaskSchedulerStats;
import com.veldevel.ocp.obsdk.connector.ObConnectorStatEntry;
import com.veldevel.ocp.obsdk.stats.ObSdkStats;
import com.veldevel.ocp.service.app.model.ConnectionPoolStatsRes;
import com.veldevel.ocp.service.app.model.ObSdkStatsRes;
import com.veldevel.ocp.service.app.model.ScheduledJobInfo;
import com.veldevel.ocp.service.app.model.ScheduledJobStats;
import com.veldevel.ocp.service.app.model.ScheduledJobStatsRes;
import com.veldevel.ocp.service.app.model.ScheduledJobStatsResAll;
import com.veldevel.ocp.service.app.model.ThreadPoolStatsRes;
import com.veldevel.ocp.service.app.provider.ConnectionPoolStatsProvider;
import com.veldevel.ocp.service.app.provider.ScheduledJobStatsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class AppStatsService {

    /**
     * Paths handed to the dispatcher by the matching *All method; each node's reply to one of them
     * is deserialized into that method's response type.
     */
    private final static String LOCAL_OBSDK_STATS_PATH = "/api/v2/app/stats/obsdk/local";
    private final static String LOCAL_THREADPOOL_STATS_PATH = "/api/v2/app/stats/thread-pool/local";
    private final static String LOCAL_CONNECTION_POOL_STATS_PATH = "/api/v2/app/stats/connection-pool/local";
    private final static String LOCAL_SCHEDULED_JOB_STATS_PATH = "/api/v2/app/stats/scheduled-job/local";

    @Autowired
    private LocalServer localServer;

    @Autowired
    private NodeRpcDispatcher nodeRpcDispatcher;

    @Autowired
    private ThreadPoolManager threadPoolManager;

    /**
     * Injected as an Optional with required=false, so the service starts without this provider
     * bean; the field then stays empty and getConnectionPoolStatsLocal returns null rather than
     * throwing.
     */
    @Autowired(required = false)
    private Optional<ConnectionPoolStatsProvider> connectionPoolStatsProvider = Optional.empty();

    /**
     * Same optional wiring as above; when empty, getScheduledJobStatsResLocal returns null and the
     * cluster view is built from remote replies alone.
     */
    @Autowired(required = false)
    private Optional<ScheduledJobStatsProvider> scheduledJobStatsProvider = Optional.empty();

    /**
     * The result holds the local stats first, then the remote replies in the order the aggregator
     * receives them. Failed calls and null payloads are dropped without an error, so the list can
     * be shorter than the number of nodes asked. For example, the local result plus two remote
     * calls with one failure gives a list of 2.
     */
    public List<ObSdkStatsRes> getObSdkStatsAll() {
        ObSdkStatsRes localStats = getObSdkStatsLocal();
        // The aggregator lambda turns the per-node NodeCallResult list into plain payloads and
        // discards failures; the same filter chain is repeated in every *All method.
        List<ObSdkStatsRes> remoteStats = nodeRpcDispatcher
                .dispatchAndAggregate(LOCAL_OBSDK_STATS_PATH, HttpMethod.GET, null, ObSdkStatsRes.class, results -> results
                        .stream()
                        .filter(NodeCallResult::isSuccess)
                        .map(NodeCallResult::getResult)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));

        List<ObSdkStatsRes> statsResList = new ArrayList<>();
        // getObSdkStatsLocal as shown always builds a result, so this branch always adds it; the
        // null check matches the pattern used for the provider-backed stats.
        if (localStats != null) {
            statsResList.add(localStats);
        }
        statsResList.addAll(remoteStats);
        log.info("getObSdkStatsAll: statsCount={}", statsResList.size());
        return statsResList;
    }

    /**
     * Builds the snapshot from static ObSdkStats accessors and splits the connector entries by
     * location. An entry whose location is neither CACHE nor DELAYED_CLOSE_LIST counts in
     * totalConnectorCount only, so the total can exceed the sum of the two list counts.
     */
    public ObSdkStatsRes getObSdkStatsLocal() {
        long holderCapacity = ObSdkStats.getHolderCapacity();
        long maxIdleSeconds = ObSdkStats.getMaxIdleSeconds();
        List<ObConnectorStatEntry> entries = ObSdkStats.getConnectorStatEntries();
        // Each location filter makes its own pass over the same entries list; toList() gives
        // unmodifiable lists that go straight into the response.
        List<ObConnectorStatEntry> cacheList = entries.stream()
                .filter(e -> e.getLocation() == ObConnectorStatEntry.Location.CACHE)
                .toList();
        List<ObConnectorStatEntry> delayedCloseList = entries.stream()
                .filter(e -> e.getLocation() == ObConnectorStatEntry.Location.DELAYED_CLOSE_LIST)
                .toList();

        log.info("getObSdkStatsLocal: holderCapacity={}, maxIdleSeconds={}, totalEntries={}, "
                        + "cacheListSize={}, delayedCloseListSize={}",
                holderCapacity, maxIdleSeconds, entries.size(), cacheList.size(), delayedCloseList.size());

        ObSdkStatsRes statsRes = new ObSdkStatsRes();
        statsRes.setServerId(localServer.getId());
        statsRes.setHolderCapacity(holderCapacity);
        statsRes.setMaxIdleSeconds(maxIdleSeconds);
        statsRes.setTotalConnectorCount(entries.size());
        statsRes.setCacheConnectorCount(cacheList.size());
        statsRes.setDelayedCloseConnectorCount(delayedCloseList.size());
        statsRes.setCacheList(cacheList);
        statsRes.setDelayedCloseList(delayedCloseList);
        return statsRes;
    }

    /**
     * Same local-then-remote merge as getObSdkStatsAll, using the thread-pool endpoint.
     */
    public List<ThreadPoolStatsRes> getThreadPoolStatsAll() {
        ThreadPoolStatsRes localStats = getThreadPoolStatsLocal();
        List<ThreadPoolStatsRes> remoteStats = nodeRpcDispatcher
                .dispatchAndAggregate(LOCAL_THREADPOOL_STATS_PATH, HttpMethod.GET, null, ThreadPoolStatsRes.class,
                        results -> results
                                .stream()
                                .filter(NodeCallResult::isSuccess)
                                .map(NodeCallResult::getResult)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList()));

        List<ThreadPoolStatsRes> statsResList = new ArrayList<>();
        if (localStats != null) {
            statsResList.add(localStats);
        }
        statsResList.addAll(remoteStats);
        log.info("getThreadPoolStatsAll: statsCount={}", statsResList.size());
        return statsResList;
    }

    /**
     * The total is the sum of the three pool kinds. For example, 3 task executors, 2 schedulers
     * and 1 fork-join pool give totalCount 6, alongside the three separate counts and their lists.
     */
    public ThreadPoolStatsRes getThreadPoolStatsLocal() {
        List<TaskExecutorStats> taskExecutorList = threadPoolManager.getAllTaskExecutorStats();
        List<TaskSchedulerStats> taskSchedulerList = threadPoolManager.getAllTaskSchedulerStats();
        List<ForkJoinPoolStats> forkJoinPoolList = threadPoolManager.getAllForkJoinPoolStats();

        int executorCount = taskExecutorList.size();
        int schedulerCount = taskSchedulerList.size();
        int forkJoinPoolCount = forkJoinPoolList.size();

        ThreadPoolStatsRes statsRes = new ThreadPoolStatsRes();
        statsRes.setServerId(localServer.getId());
        statsRes.setTotalCount(executorCount + schedulerCount + forkJoinPoolCount);
        statsRes.setTaskExecutorCount(executorCount);
        statsRes.setTaskSchedulerCount(schedulerCount);
        statsRes.setForkJoinPoolCount(forkJoinPoolCount);
        statsRes.setTaskExecutorList(taskExecutorList);
        statsRes.setTaskSchedulerList(taskSchedulerList);
        statsRes.setForkJoinPoolList(forkJoinPoolList);
        return statsRes;
    }

    /**
     * When no connection-pool provider is wired, localStats is null, and the returned list holds
     * only the remote replies, possibly none.
     */
    public List<ConnectionPoolStatsRes> getConnectionPoolStatsAll() {
        ConnectionPoolStatsRes localStats = getConnectionPoolStatsLocal();
        List<ConnectionPoolStatsRes> remoteStats = nodeRpcDispatcher
                .dispatchAndAggregate(LOCAL_CONNECTION_POOL_STATS_PATH, HttpMethod.GET, null, ConnectionPoolStatsRes.class,
                        results -> results
                                .stream()
                                .filter(NodeCallResult::isSuccess)
                                .map(NodeCallResult::getResult)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList()));

        List<ConnectionPoolStatsRes> statsResList = new ArrayList<>();
        if (localStats != null) {
            statsResList.add(localStats);
        }
        statsResList.addAll(remoteStats);
        log.info("getConnectionPoolStatsAll: statsCount={}", statsResList.size());
        return statsResList;
    }

    /**
     * Returns null, not an empty result, when the provider is absent; the *All method relies on
     * that null to leave this node out of the list.
     */
    public ConnectionPoolStatsRes getConnectionPoolStatsLocal() {
        if (connectionPoolStatsProvider.isEmpty()) {
            log.warn("ConnectionPoolStatsProvider not available");
            return null;
        }
        ConnectionPoolStatsRes statsRes = new ConnectionPoolStatsRes();
        statsRes.setServerId(localServer.getId());
        statsRes.setMetadb(connectionPoolStatsProvider.get().getMetadbStats());
        statsRes.setMonitordb(connectionPoolStatsProvider.get().getMonitordbStats());
        statsRes.setConfigServer(connectionPoolStatsProvider.get().getConfigServerStats());
        return statsRes;
    }


    /**
     * Merges job metadata and per-node job stats by job id. Each output entry pairs one
     * ScheduledJobInfo with the stats for that job from every node that reported it. A job whose
     * info appears but has no stats gets a null jobStatsList. Stats whose job id has no info entry
     * are left out.
     */
    public List<ScheduledJobStatsResAll> getScheduledJobStatsResAll() {
        ScheduledJobStatsRes localStats = getScheduledJobStatsResLocal();
        List<ScheduledJobStatsRes> remoteStats = nodeRpcDispatcher
                .dispatchAndAggregate(LOCAL_SCHEDULED_JOB_STATS_PATH, HttpMethod.GET, null,
                        ScheduledJobStatsRes.class,
                        results -> results
                                .stream()
                                .filter(NodeCallResult::isSuccess)
                                .map(NodeCallResult::getResult)
                                .filter(Objects::nonNull)
                                .collect(Collectors.toList()));
        // Local job info goes in first, so when the local node reports a job its ScheduledJobInfo
        // is the one kept for that id.
        List<List<ScheduledJobInfo>> allInfoList = new ArrayList<>();
        if (localStats != null) {
            allInfoList.add(localStats.getJobInfo());
        }
        remoteStats.forEach(statsRes -> allInfoList.add(statsRes.getJobInfo()));
        // groupingBy collects into a HashMap, so the order of jobs in the output is not tied to
        // node order. Within each group the first entry seen is kept, e.g. local info for job "a"
        // wins over a remote copy of "a".
        List<ScheduledJobInfo> jobInfoList = allInfoList.stream()
                .flatMap(Collection::stream)
                .collect(Collectors.groupingBy(ScheduledJobInfo::getJobId))
                .values().stream()
                .map(list -> list.get(0))
                .toList();

        // Stats are collected in the same local-then-remote order; each list can hold stats for
        // many jobs from one node.
        List<List<ScheduledJobStats>> allStatsList = new ArrayList<>();
        if (localStats != null) {
            allStatsList.add(localStats.getJobStats());
        }
        remoteStats.forEach(statsRes -> allStatsList.add(statsRes.getJobStats()));
        // Null stats entries are filtered out before grouping, because grouping uses getJobId on
        // each element.
        Map<String, List<ScheduledJobStats>> statsListMap = allStatsList.stream()
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(ScheduledJobStats::getJobId));

        List<ScheduledJobStatsResAll> statsResList = jobInfoList.stream()
                .map(info -> {
                    // Null when no node reported stats for this job id; it is passed on unchanged.
                    List<ScheduledJobStats> jobStatsList = statsListMap.get(info.getJobId());
                    ScheduledJobStatsResAll statsResAll = new ScheduledJobStatsResAll();
                    statsResAll.setJobInfo(info);
                    statsResAll.setJobStatsList(jobStatsList);
                    return statsResAll;
                })
                .collect(Collectors.toList());
        log.info("getScheduledJobStatsResAll: statsCount={}", statsResList.size());
        return statsResList;
    }

    /**
     * Returns null when the provider is absent; otherwise both info and stats come from the same
     * provider instance.
     */
    public ScheduledJobStatsRes getScheduledJobStatsResLocal() {
        if (scheduledJobStatsProvider.isEmpty()) {
            log.warn("scheduledJobStatsProvider not available");
            return null;
        }
        ScheduledJobStatsRes statsRes = new ScheduledJobStatsRes();
        statsRes.setServerId(localServer.getId());
        statsRes.setJobInfo(scheduledJobStatsProvider.get().getAllJobInfo());
        statsRes.setJobStats(scheduledJobStatsProvider.get().getAllJobStats());
        return statsRes;
    }


}
