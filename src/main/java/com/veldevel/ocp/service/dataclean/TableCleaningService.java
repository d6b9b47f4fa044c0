/*
 * Deletes rows that match configured conditions from tables in two databases, the meta and monitor
 * sources, in repeated limited batches. Definitions are collected once at startup. cleanAll then
 * loads the table names of both sources in parallel, drops definitions whose table is unknown, and
 * groups the rest by priority. Groups run in ascending priority order: each definition in a group
 * becomes one looping delete job on the shared executor, and a latch makes the next group wait
 * until every job of the current group has ended.
 */
package com.veldevel.ocp.service.dataclean;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.dataclean.config.TableCleaningProperties;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.DependsOn;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@DependsOn(value = {"beanUtils"})
public class TableCleaningService {

    private static final String DELETE_SQL_TEMPLATE = "DELETE /*+ QUERY_TIMEOUT(%d) */ FROM %s WHERE %s LIMIT %s;";

    // Set once by init; cleanAll reads its values and relies on init having run first.
    private Map<String, TableCleaningDefinition> tableCleanConfMap;

    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Autowired
    @Qualifier("monitorJdbcTemplate")
    private JdbcTemplate monitorJdbcTemplate;

    @Autowired
    private TableCleaningProperties properties;

    // Runs both the table-name lookups and the delete loops.
    @Autowired
    @Qualifier("tableCleaningExecutor")
    private ThreadPoolTaskExecutor tableCleaningExecutor;


    @PostConstruct
    public void init() {
        // Collects every TableCleaningDefinition bean; the DependsOn on beanUtils makes that
        // helper bean exist before this one is initialised.
        tableCleanConfMap = BeanUtils.getBeansOfType(TableCleaningDefinition.class);
        if (MapUtils.isEmpty(tableCleanConfMap)) {
            log.info("Did not find any table clean configure.");
            return;
        }
        log.info("Successfully init all table cleaning configurations: {}", JsonUtils.toJsonString(tableCleanConfMap));
    }


    public void cleanAll() {
        // Picks the template for each definition's data source; only META and MONITOR have
        // entries.
        Map<DataSourceType, JdbcTemplate> jdbcTemplateMap = ImmutableMap
            .of(DataSourceType.META, metaJdbcTemplate, DataSourceType.MONITOR, monitorJdbcTemplate);
        Set<String> allTableNames = new HashSet<>();
        // Both name lookups start together and are joined one after the other below.
        CompletableFuture<Set<String>> metaFuture = CompletableFuture
            .supplyAsync(() -> initAllTableNames(metaJdbcTemplate), tableCleaningExecutor);
        CompletableFuture<Set<String>> monitorFuture = CompletableFuture
            .supplyAsync(() -> initAllTableNames(monitorJdbcTemplate), tableCleaningExecutor);

        try {
            // A failed lookup is logged and skipped, so cleaning can go on with the other source's
            // names.
            allTableNames.addAll(metaFuture.get());
        } catch (Exception e) {
            log.warn("Failed to load meta table names", e);
        }
        try {
            allTableNames.addAll(monitorFuture.get());
        } catch (Exception e) {
            log.warn("Failed to load monitor table names", e);
        }
        // The run stops only when neither source yields any table name.
        if (allTableNames.isEmpty()) {
            log.error("Failed to load any table names from JDBC, exit the cleaning task.");
            return;
        }

        // Keeps definitions that have a non-empty table name found in the merged name set.
        List<TableCleaningDefinition> doCleanList = tableCleanConfMap.values().stream()
            .filter(v -> {
                String tableName = v.getTableName();
                if (StringUtils.isEmpty(tableName)) {
                    log.error("tableName is empty in cleaning definition");
                    return false;
                }
                if (!allTableNames.contains(tableName)) {
                    log.error("table not exist, table = {}", tableName);
                    return false;
                }
                return true;
            }).toList();
        log.info("Cleaning configurations loaded, total count = {}",
            doCleanList.size());
        // E.g. priorities 1, 0, 1 give groups 0: [a] and 1: [b, c]; every member of a group shares
        // its priority, so sorting by the first element runs group 0 first, then group 1.
        Map<Integer, List<TableCleaningDefinition>> doCleanMapByPriority = doCleanList.stream().collect(Collectors
            .groupingBy(TableCleaningDefinition::getPriority));
        Comparator<List<TableCleaningDefinition>> comparator = Comparator
            .comparingInt(list -> list.get(0).getPriority());
        List<List<TableCleaningDefinition>> doCleanListByPriority = doCleanMapByPriority.values().stream()
            .sorted(comparator).toList();
        for (List<TableCleaningDefinition> list : doCleanListByPriority) {
            // One count per definition; each path below (skip, submit failure or job end) counts
            // down once, so await can return.
            CountDownLatch countDownLatch = new CountDownLatch(list.size());
            Integer priority = list.get(0).getPriority();
            log.info("Start cleaning table records with priority = {}, table count = {}",
                priority, list.size());
            for (TableCleaningDefinition conf : list) {
                DataSourceType dataSourceType = conf.getDataSourceType();
                if (dataSourceType == null || DataSourceType.UNKNOWN.equals(dataSourceType)) {
                    log.warn("Invalid dataSourceType for table '{}', skip cleaning", conf.getTableName());
                    countDownLatch.countDown();
                    continue;
                }
                log.info("Table name = {}, definition = {}", conf.getTableName(), conf);
                String condition = conf.getCondition();
                String tableName = conf.getTableName();
                // A positive per-definition value wins; e.g. batchSize 0 with a global 500 gives
                // LIMIT 500.
                long timeoutNs = getValue(conf.getTimeoutNs(), properties.getTimeoutNs());
                long batchSize = getValue(conf.getBatchSize(), properties.getBatchSize());
                long batchInterval = getValue(conf.getBatchIntervalMillis(), properties.getBatchIntervalMillis());
                String sql = String.format(DELETE_SQL_TEMPLATE, timeoutNs, tableName, condition, batchSize);
                log.info("Async execute delete statements. sql = {}", sql);
                try {
                    JdbcTemplate jdbcTemplate = jdbcTemplateMap.get(dataSourceType);
                    tableCleaningExecutor.execute(() -> doDelete(jdbcTemplate, sql, batchInterval, countDownLatch));
                } catch (Exception e) {
                    log.error("Execute delete statements in loop error. Table name = " + conf.getTableName(), e);
                    countDownLatch.countDown();
                }
            }
            try {
                // Blocks until every job of this group ends; an interrupt stops all later groups.
                countDownLatch.await();
                log.info("Finished cleaning table records with priority = {}", priority);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                log.error("TableCleaningService cleanAll interrupted", e);
                break;
            }
        }
        log.info("Finished all table cleaning tasks.");
    }

    // Runs the same limited delete until a pass removes zero rows, sleeping batchInterval
    // milliseconds between passes, so matching rows are removed in batches. The finally counts
    // down the latch even when update throws or the thread is interrupted; without it cleanAll
    // would wait forever.
    private void doDelete(JdbcTemplate jdbcTemplate, String sql, Long batchInterval, CountDownLatch countDownLatch) {
        try {
            int deletedLines = jdbcTemplate.update(sql);
            log.info("delete task in progress, sql = {}, deletedLineNum = {}", sql, deletedLines);
            while (deletedLines > 0) {
                try {
                    Thread.sleep(batchInterval);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends the loop early.
                    Thread.currentThread().interrupt();
                    log.error("CleanTableRecordsService doDelete interrupted");
                    break;
                }
                deletedLines = jdbcTemplate.update(sql);
                log.info("delete task in progress, {} lines were deleted", deletedLines);
            }
        } finally {
            countDownLatch.countDown();
        }
    }

    // Lists tables in the connection's catalog whose schema matches the database user name. On
    // SQLException it logs and returns whatever was read so far, possibly nothing. A null
    // DataSource throws from requireNonNull, and that surfaces through the future in cleanAll.
    private Set<String> initAllTableNames(JdbcTemplate jdbcTemplate) {
        Set<String> tableNames = new HashSet<>();
        try (Connection conn = Objects.requireNonNull(jdbcTemplate.getDataSource()).getConnection()) {
            DatabaseMetaData metaData = conn.getMetaData();
            try (ResultSet tableRS = metaData.getTables(conn.getCatalog(), metaData.getUserName(), null,
                null)) {
                while (tableRS.next()) {
                    tableNames.add(tableRS.getString("TABLE_NAME"));
                }
            }
        } catch (SQLException e) {
            log.error("Failed to load table names from JDBC", e);
        }
        return tableNames;
    }

    // Non-positive configured values fall back to the global default
    private long getValue(long confValue, long defaultValue) {
        return confValue <= 0 ? defaultValue : confValue;
    }

}
