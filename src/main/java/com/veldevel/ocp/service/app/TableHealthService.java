/*
 * Checks table health for MetaDB and MonitorDB. For each table it reports an estimated row count,
 * the earliest and latest timestamps, and a count of orphan rows along a configured foreign key.
 * Table metadata is parsed from YAML once the application is ready; until that succeeds, every
 * table reports lack_of_table_meta. A local check runs one task per table on ocpAsyncExecutor,
 * waits on each with a timeout, and caches the last result per database. The cluster-wide methods
 * compare the local result with results fetched from other nodes and return the one with the
 * latest checkTime. A forced refresh skips the cache and the remote calls.
 */
package com.veldevel.ocp.service.app;

import com.veldevel.ocp.core.dao.healthcheck.ForeignKeyRef;
import com.veldevel.ocp.core.dao.healthcheck.HealthCheckMapper;
import com.veldevel.ocp.core.dao.healthcheck.TableBasicStats;
import com.veldevel.ocp.core.dao.healthcheck.TableMeta;
import com.veldevel.ocp.core.dao.healthcheck.TableMetaParser;
import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.metadb.dao.healthcheck.MetadbHealthCheckMapper;
import com.veldevel.ocp.core.monitordb.dao.healthcheck.MonitordbHealthCheckMapper;
import com.veldevel.ocp.core.rpc.NodeCallResult;
import com.veldevel.ocp.core.rpc.NodeRpcDispatcher;
import com.veldevel.ocp.service.app.model.TableHealthCheckResult;
import com.veldevel.ocp.service.app.model.TableHealthInfo;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Table health check service for MetaDB and MonitorDB
 */
@Slf4j
@Service
public class TableHealthService {

    /**
     * Classpath definitions handed to TableMetaParser; they map table names to the time columns
     * and foreign key used by the checks.
     */
    private static final String METADB_CONFIG = "ocp_bootstrap_definitions/core/metadb_health_check.yaml";
    private static final String MONITORDB_CONFIG = "ocp_bootstrap_definitions/core/monitordb_health_check.yaml";
    /**
     * Per-node endpoints asked by getRemoteResults; each reply is deserialized as a
     * TableHealthCheckResult.
     */
    private static final String LOCAL_METADB_HEALTH_PATH = "/api/v2/app/stats/metadb/table-health/local";
    private static final String LOCAL_MONITORDB_HEALTH_PATH = "/api/v2/app/stats/monitordb/table-health/local";
    /**
     * Orphan count meaning "not computed". It stays set when there is no metadata, no foreign key,
     * a failed orphan query or an incomplete check; only a successful orphan query replaces it.
     */
    private static final long NO_FK_REFS = -1L;
    /**
     * An orphan query taking 1000 ms or more is logged at info; faster ones are logged at debug.
     */
    private static final long SLOW_QUERY_THRESHOLD_MS = 1000L;

    /**
     * Last local result per database, written after every local check and read by non-forced
     * calls. There is no lock, so two concurrent refreshes both run their queries and the later
     * write wins.
     */
    private volatile TableHealthCheckResult cachedMetadbResult;
    private volatile TableHealthCheckResult cachedMonitordbResult;

    /**
     * Null until loadTableMetas succeeds; lookups treat a null map the same as a missing table
     * entry.
     */
    private volatile Map<String, TableMeta> metadbMetaMap;
    private volatile Map<String, TableMeta> monitordbMetaMap;

    @Autowired
    private MetadbHealthCheckMapper metadbMapper;

    @Autowired
    private MonitordbHealthCheckMapper monitordbMapper;

    @Autowired
    private LocalServer localServer;

    @Autowired
    private NodeRpcDispatcher nodeRpcDispatcher;

    @Autowired
    @Qualifier("ocpAsyncExecutor")
    private ThreadPoolTaskExecutor ocpAsyncExecutor;

    /**
     * Timeout in seconds applied to each table's future in turn, default 10.
     */
    @Value("${ocp.app.stats.table.health-check.timeout.seconds:10}")
    private int timeoutSeconds;

    /**
     * Load table metas at startup
     */
    @EventListener(ApplicationReadyEvent.class)
    public void loadTableMetas() {
        // If the MetaDB parse succeeds and the MonitorDB parse throws, metadbMetaMap is kept and
        // monitordbMetaMap stays null.
        try {
            metadbMetaMap = TableMetaParser.parse(METADB_CONFIG);
            monitordbMetaMap = TableMetaParser.parse(MONITORDB_CONFIG);
            log.info("Loaded {} MetaDB table metas, {} MonitorDB table metas",
                    metadbMetaMap.size(), monitordbMetaMap.size());
        } catch (Exception e) {
            log.error("Failed to load health check table metas", e);
        }
    }

    /**
     * Get MetaDB table health on local node
     */
    public TableHealthCheckResult getMetadbHealthLocal(boolean forceRefresh) {
        // The first call, or any forced call, runs a full check. After that the cached result is
        // returned no matter how old it is; its checkTime shows when it was taken.
        if (!forceRefresh && cachedMetadbResult != null) {
            return cachedMetadbResult;
        }

        // checkTime is taken before any query runs, so it marks the start of the check, not the
        // end.
        OffsetDateTime checkTime = OffsetDateTime.now();
        List<TableHealthInfo> contents = checkAllTable(metadbMapper, metadbMetaMap);

        TableHealthCheckResult result = TableHealthCheckResult.builder()
                .serverId(localServer.getId())
                .checkTime(checkTime)
                .contents(contents)
                .build();

        cachedMetadbResult = result;
        return result;
    }

    /**
     * Get MonitorDB table health on local node
     */
    public TableHealthCheckResult getMonitordbHealthLocal(boolean forceRefresh) {
        if (!forceRefresh && cachedMonitordbResult != null) {
            return cachedMonitordbResult;
        }

        OffsetDateTime checkTime = OffsetDateTime.now();
        List<TableHealthInfo> contents = checkAllTable(monitordbMapper, monitordbMetaMap);

        TableHealthCheckResult result = TableHealthCheckResult.builder()
                .serverId(localServer.getId())
                .checkTime(checkTime)
                .contents(contents)
                .build();

        cachedMonitordbResult = result;
        return result;
    }

    /**
     * Get MetaDB table health from all nodes with timestamp comparison
     */
    public TableHealthCheckResult getMetadbHealth(boolean forceRefresh) {
        // A forced refresh checks only this node and stores the result as the new local cache.
        // Otherwise the cached or newly computed local result competes with the remote replies in
        // getLatestResult.
        if (forceRefresh) {
            return getMetadbHealthLocal(true);
        }

        // Get local result
        TableHealthCheckResult localResult = getMetadbHealthLocal(false);

        // Get remote results
        List<TableHealthCheckResult> remoteList = getRemoteResults(LOCAL_METADB_HEALTH_PATH);

        // Return latest result
        return getLatestResult(localResult, remoteList);
    }

    /**
     * Get MonitorDB table health from all nodes with timestamp comparison
     */
    public TableHealthCheckResult getMonitordbHealth(boolean forceRefresh) {
        // Same flow as getMetadbHealth, applied to the MonitorDB cache and endpoint.
        if (forceRefresh) {
            return getMonitordbHealthLocal(true);
        }

        // Get local result
        TableHealthCheckResult localResult = getMonitordbHealthLocal(false);

        // Get remote results
        List<TableHealthCheckResult> remoteList = getRemoteResults(LOCAL_MONITORDB_HEALTH_PATH);

        // Return latest result
        return getLatestResult(localResult, remoteList);
    }

    /**
     * Get remote results from all nodes
     */
    private List<TableHealthCheckResult> getRemoteResults(String localPath) {
        // Failed node calls and null payloads are dropped, so this may return an empty list.
        return nodeRpcDispatcher.dispatchAndAggregate(
                localPath,
                HttpMethod.GET,
                null,
                TableHealthCheckResult.class,
                results -> results
                        .stream()
                        .filter(NodeCallResult::isSuccess)
                        .map(NodeCallResult::getResult)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList())
        );
    }

    /**
     * Get the latest result based on checkTime
     */
    private TableHealthCheckResult getLatestResult(TableHealthCheckResult localResult,
                                                   List<TableHealthCheckResult> remoteList) {
        // Picks the result with the greatest checkTime. For example, a remote result checked 5
        // minutes after the local one is returned instead of the local one. On a tie, max keeps
        // the earlier element, so the local result wins. With no results at all, null is returned.
        List<TableHealthCheckResult> allList = new ArrayList<>();
        if (localResult != null) {
            allList.add(localResult);
        }
        allList.addAll(remoteList);

        return allList.stream()
                .filter(Objects::nonNull)
                .max(Comparator.comparing(TableHealthCheckResult::getCheckTime))
                .orElse(null);
    }

    /**
     * Check health for all tables concurrently
     */
    List<TableHealthInfo> checkAllTable(HealthCheckMapper mapper, Map<String, TableMeta> metaMap) {
        // One task per table returned by findAllTableStats. The output list keeps the same order,
        // because futures and allStats share indexes.
        List<TableBasicStats> allStats = mapper.findAllTableStats();

        List<Future<TableHealthInfo>> futures = new ArrayList<>(allStats.size());

        for (TableBasicStats stats : allStats) {
            futures.add(ocpAsyncExecutor.submit(() -> {
                String tableName = stats.getTableName();
                // The Optional chain handles a null metaMap, which happens before loadTableMetas
                // has run or after it failed, by giving null metadata.
                TableMeta meta = Optional.ofNullable(metaMap)
                        .map(t -> t.get(tableName))
                        .orElse(null);
                return buildHealthInfo(mapper, stats, meta);
            }));
        }

        List<TableHealthInfo> result = new ArrayList<>(allStats.size());
        // The index i links a failed future back to its table, so every table gets an entry even
        // when its check did not finish.
        for (int i = 0; i < futures.size(); i++) {
            Future<TableHealthInfo> future = futures.get(i);
            try {
                // The timeout applies to each future in turn. Waits overlap while tasks run in
                // parallel, but tables that hang add up, e.g. three stuck tables with the default
                // of 10 s can block for about 30 s. Tables that time out or fail are reported
                // with a failed check result.
                result.add(future.get(timeoutSeconds, TimeUnit.SECONDS));
            } catch (TimeoutException e) {
                // cancel(true) interrupts the worker still running this table's queries, so it
                // does not keep occupying the shared executor.
                future.cancel(true);
                log.warn("Table health check timed out", e);
                result.add(failedHealthInfo(allStats.get(i), "check_timeout"));
            } catch (InterruptedException e) {
                // The interrupt flag is restored so code further up the call chain can see the
                // interruption; this table is still reported, as check_interrupted.
                Thread.currentThread().interrupt();
                future.cancel(true);
                log.warn("Table health check interrupted", e);
                result.add(failedHealthInfo(allStats.get(i), "check_interrupted"));
            } catch (Exception e) {
                log.warn("Failed to check table health", e);
                result.add(failedHealthInfo(allStats.get(i), "check_failed"));
            }
        }

        return result;
    }

    /**
     * Build health info for a table whose check did not complete
     */
    private TableHealthInfo failedHealthInfo(TableBasicStats stats, String checkResult) {
        // Only the name and estimated count come from the stats row; the time fields stay unset,
        // and the orphan count stays at the not-computed value.
        TableHealthInfo healthInfo = new TableHealthInfo();
        healthInfo.setTableName(stats.getTableName());
        healthInfo.setEstimatedCount(stats.getEstimatedCount());
        healthInfo.setOrphanCount(NO_FK_REFS);
        healthInfo.setCheckResult(checkResult);
        return healthInfo;
    }

    /**
     * Build health info for a single table with error tracking
     */
    private TableHealthInfo buildHealthInfo(HealthCheckMapper mapper,
                                            TableBasicStats stats,
                                            TableMeta meta) {
        // Each of the three queries runs only when its metadata is present, and each fails on its
        // own. Failure codes are joined with ";". For example, if both time queries fail, the
        // result is "find_earliest_time_failed;find_latest_time_failed", while the orphan count
        // can still succeed.
        String tableName = stats.getTableName();
        long estimatedCount = stats.getEstimatedCount();

        TableHealthInfo healthInfo = new TableHealthInfo();
        healthInfo.setTableName(tableName);
        healthInfo.setEstimatedCount(estimatedCount);
        healthInfo.setOrphanCount(NO_FK_REFS);

        // With no metadata for the table, no query runs, and only the name and estimated count are
        // reported.
        if (meta == null) {
            healthInfo.setCheckResult("lack_of_table_meta");
            return healthInfo;
        }

        List<String> errors = new ArrayList<>();

        // Query earliest time
        if (StringUtils.isNotEmpty(meta.getCreateTimeColumn())) {
            // With no create-time column configured, earliestTime stays unset, and this is not
            // counted as an error.
            try {
                OffsetDateTime earliestTime = mapper.findEarliestTime(tableName, meta.getCreateTimeColumn());
                healthInfo.setEarliestTime(earliestTime);
            } catch (Exception e) {
                log.warn("Failed to query earliest time for table: {}", tableName, e);
                errors.add("find_earliest_time_failed");
            }
        }

        // Query latest time
        if (StringUtils.isNotEmpty(meta.getUpdateTimeColumn())) {
            try {
                OffsetDateTime latestTime = mapper.findLatestTime(tableName, meta.getUpdateTimeColumn());
                healthInfo.setLatestTime(latestTime);
            } catch (Exception e) {
                log.warn("Failed to query latest time for table: {}", tableName, e);
                errors.add("find_latest_time_failed");
            }
        }

        // Query orphan count
        if (meta.getForeignKey() != null) {
            // The orphan count is queried only when a foreign key is configured; otherwise it
            // keeps the not-computed value.
            try {
                long orphanCount = queryOrphanCount(mapper, tableName, meta.getForeignKey());
                healthInfo.setOrphanCount(orphanCount);
            } catch (Exception e) {
                log.warn("Orphan query failed for table: {}", tableName, e);
                errors.add("query_orphan_count_failed");
            }
        }

        // Build final check result
        String checkResult = errors.isEmpty() ? "SUCCESS" : String.join(";", errors);
        // "SUCCESS" only if every query that was attempted succeeded; skipped queries do not count
        // against it.
        healthInfo.setCheckResult(checkResult);

        return healthInfo;
    }

    /**
     * Query orphan count with timing
     */
    private long queryOrphanCount(HealthCheckMapper mapper, String tableName, ForeignKeyRef fk) {
        // Times a single countOrphanGeneric call in wall-clock milliseconds, so the elapsed time
        // includes the database round trip. The ".id" in the log text is fixed wording; the mapper
        // receives only the child table, the FK column and the parent table.
        long start = System.currentTimeMillis();
        long count = mapper.countOrphanGeneric(tableName, fk.getFkColumn(), fk.getParentTable());
        long elapsed = System.currentTimeMillis() - start;

        if (elapsed >= SLOW_QUERY_THRESHOLD_MS) {
            log.info("Slow orphan query table={} fk={}.{} -> {}.id count={} elapsed={}ms",
                    tableName, tableName, fk.getFkColumn(), fk.getParentTable(), count, elapsed);
        } else {
            log.debug("Orphan query table={} fk={}.{} -> {}.id count={} elapsed={}ms",
                    tableName, tableName, fk.getFkColumn(), fk.getParentTable(), count, elapsed);
        }
        return count;
    }
}
