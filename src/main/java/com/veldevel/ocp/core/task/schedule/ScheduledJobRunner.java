/*
 * Registers every job in the constructor under its class's simple name, in an insertion-ordered
 * map that is only read afterwards. When the application is ready, start reads an interval for
 * each id and schedules tick on a four-thread scheduler. Each run goes through tick, which turns
 * the action's outcome into a record: a returned string or null counts as success, a Skipped
 * exception as skipped, and any other exception as failed. Each job keeps its newest 100 records,
 * and getAllJobInfo and getAllJobStats report from the same job map and records. lastTaskIds is
 * shared across a schedule's runs so a singleton can see its previous task.
 */
package com.veldevel.ocp.core.task.schedule;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.engine.constants.TaskType;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.engine.util.ShardingHelper;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.app.model.ScheduledJobInfo;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord;
import com.veldevel.ocp.service.app.model.ScheduledJobRecord.ExecutionStatus;
import com.veldevel.ocp.service.app.model.ScheduledJobStats;
import com.veldevel.ocp.service.app.provider.ScheduledJobStatsProvider;
import com.veldevel.ocp.service.job.CheckAllStandbyClusterJob;
import com.veldevel.ocp.service.job.CheckAllStandbyTenantJob;
import com.veldevel.ocp.service.job.CheckAllTenantServiceNameConflictJob;
import com.veldevel.ocp.service.job.CheckAllTenantTdeInfoJob;
import com.veldevel.ocp.service.job.CheckCertificateExpiredJob;
import com.veldevel.ocp.service.job.CheckClusterLicenseExpiredJob;
import com.veldevel.ocp.service.job.CheckSuspendTenantCompactionJob;
import com.veldevel.ocp.service.job.shard.AbstractShardingClusterJob;
import com.veldevel.ocp.service.job.shard.CheckClusterCgroupValueJob;
import com.veldevel.ocp.service.job.shard.CheckClusterRootServersJob;
import com.veldevel.ocp.service.job.shard.CheckClusterStatusJob;
import com.veldevel.ocp.service.job.shard.CheckContingencyTenantSqlPortListenJob;
import com.veldevel.ocp.service.job.shard.CheckStandbyClusterInfoJob;
import com.veldevel.ocp.service.job.shard.CollectAllClustersCompactionJob;
import com.veldevel.ocp.service.job.shard.RefreshRsListJob;
import com.veldevel.ocp.service.job.shard.SyncAllClustersJob;
import com.veldevel.ocp.service.job.shard.SyncAllTenantInfoJob;
import com.veldevel.ocp.service.job.shard.SyncSystemEventJob;
import com.veldevel.ocp.service.job.vpc.CheckVpcConnectJob;
import com.veldevel.ocp.service.task.scheduled.CheckArbitrationServiceSchedule;
import com.veldevel.ocp.service.task.scheduled.CleanExpiredHealthCheckRecordSchedule;
import com.veldevel.ocp.service.task.scheduled.GetAgentAlarmsSchedule;
import com.veldevel.ocp.service.task.scheduled.TableCleaningSchedule;
import com.veldevel.ocp.service.task.business.tenant.CollectAllTenantCompactionTask;
import com.veldevel.ocp.service.task.business.tenant.CollectAllTenantMiniCompactionTask;
import com.veldevel.ocp.service.task.scheduled.TenantSyncSchedule;

import jakarta.annotation.PreDestroy;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.event.EventListener;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

/**
 * Starts the system schedules and the periodic jobs on the intervals of {@code ocp.scheduled-job}
 * in application.yml, and keeps the last runs of each.
 * <ul>
 * <li>a schedule, on its tick, is passed over while not {@link ISchedule#ready()} or, when
 * {@link ScheduleTemplateFactory#isSingleton()}, while its last task still runs; otherwise its
 * template is submitted with {@link ISchedule#getArgument()} as a SYS_SCHEDULED task of
 * {@code system};</li>
 * <li>a job runs on its tick in the runner's thread, with this instance's clusters where it takes
 * them.</li>
 * </ul>
 * Ids are the simple class names; a job without an interval is listed but not started.
 */
@Slf4j
@Component
public class ScheduledJobRunner implements ScheduledJobStatsProvider {

    /**
     * The user that every schedule's task is submitted as.
     */
    private static final String SYSTEM_USER = "system";
    /**
     * Per-job cap on kept records, so a job's stats cover at most its last 100 runs.
     */
    private static final int KEPT_RECORDS = 100;

    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private LocalServer localServer;

    @Autowired
    private Environment environment;
    @Value("${ocp.scheduled-job.enabled:true}")
    private boolean enabled;
    /**
     * Delay before each job's first run, counted from the moment start runs; Spring converts text
     * such as 60s into a Duration.
     */
    @Value("${ocp.scheduled-job.initial-delay:60s}")
    private Duration initialDelay;

    /**
     * Insertion-ordered, so the info and stats lists follow the constructor's registration order.
     * A second registration under the same simple class name replaces the first entry but keeps
     * its position.
     */
    private final Map<String, Job> jobs = new LinkedHashMap<>();
    /**
     * Holds each job's runs with the newest at the tail. Each deque is guarded by synchronizing on
     * itself, because tick can run on several scheduler threads and from outside callers at the
     * same time.
     */
    private final Map<String, Deque<ScheduledJobRecord>> records = new ConcurrentHashMap<>();
    /**
     * The last task submitted per schedule id, used only for the singleton check. It lives in
     * memory, so the first tick after a restart submits without checking.
     */
    private final Map<String, Long> lastTaskIds = new ConcurrentHashMap<>();
    /**
     * Stays null until start runs with scheduling enabled; stop checks for that.
     */
    private ThreadPoolTaskScheduler scheduler;

    /**
     * action returns the text stored as the run's info, and null is recorded as it is.
     */
    private record Job(String id, String name, Supplier<String> action) {
    }

    /**
     * Thrown by a job that had nothing to do on this tick.
     */
    private static class Skipped extends RuntimeException {
        Skipped(String message) {
            super(message);
        }
    }

    /**
     * The job objects are made with new here rather than taken from Spring. The constructor runs
     * before field injection, so registration only wraps them into suppliers that use the injected
     * fields later, when tick runs.
     */
    public ScheduledJobRunner() {
        schedule(new GetAgentAlarmsSchedule(), "Get agent alarms");
        schedule(new TableCleaningSchedule(), "Clean table records");
        schedule(new TenantSyncSchedule(), "Sync tenant information");
        schedule(new CheckArbitrationServiceSchedule(), "Check all arbitration service");
        schedule(new CleanExpiredHealthCheckRecordSchedule(), "Clean expired health check record");

        job(CheckAllTenantServiceNameConflictJob.class, "Check all tenant service name conflict",
                new CheckAllTenantServiceNameConflictJob()::run);
        job(CheckCertificateExpiredJob.class, "Check certificate expired", new CheckCertificateExpiredJob()::run);
        job(CheckClusterLicenseExpiredJob.class, "Check cluster license expired",
                new CheckClusterLicenseExpiredJob()::run);
        job(CheckVpcConnectJob.class, "Check vpc connect", new CheckVpcConnectJob()::run);
        // Kept in a variable so that its own getName supplies the listed name.
        CheckAllTenantTdeInfoJob tdeJob = new CheckAllTenantTdeInfoJob();
        clusterJob(CheckAllTenantTdeInfoJob.class, tdeJob.getName(), tdeJob::run);
        // A shard job takes its listed name from getName, and its info reports how many clusters
        // succeeded.
        shardJob(new SyncAllClustersJob());
        shardJob(new SyncAllTenantInfoJob());
        shardJob(new CheckClusterStatusJob());
        shardJob(new CheckClusterCgroupValueJob());
        shardJob(new CheckStandbyClusterInfoJob());
        CheckAllStandbyTenantJob standbyTenantJob = new CheckAllStandbyTenantJob();
        clusterJob(CheckAllStandbyTenantJob.class, "Check all standby tenant", standbyTenantJob::run);
        clusterJob(CheckAllStandbyClusterJob.class, "Check all standby cluster", new CheckAllStandbyClusterJob()::run);
        job(CheckSuspendTenantCompactionJob.class, "Check suspend tenant compaction",
                new CheckSuspendTenantCompactionJob()::run);
        CollectAllTenantCompactionTask majorCompactionTask = new CollectAllTenantCompactionTask();
        job(CollectAllTenantCompactionTask.class, majorCompactionTask.getName(), majorCompactionTask::run);
        job(CollectAllTenantMiniCompactionTask.class, "Collect all tenants mini compactions",
                new CollectAllTenantMiniCompactionTask()::run);
        shardJob(new CheckClusterRootServersJob());
        shardJob(new RefreshRsListJob());
        shardJob(new CheckContingencyTenantSqlPortListenJob());
        shardJob(new CollectAllClustersCompactionJob());
        shardJob(new SyncSystemEventJob());
    }

    @EventListener(ApplicationReadyEvent.class)
    public void start() {
        // With scheduling disabled no scheduler is made, but tick can still be called directly for
        // any registered job.
        if (!enabled) {
            log.info("Scheduled jobs are disabled");
            return;
        }
        scheduler = new ThreadPoolTaskScheduler();
        // Four threads are shared by all jobs, so due runs wait only when all four are busy.
        scheduler.setPoolSize(4);
        scheduler.setThreadNamePrefix("scheduled-job-");
        scheduler.initialize();
        // Binds the intervals map from the environment; a missing section gives an empty map,
        // which leaves every job unstarted. Keys must match the job ids, which are simple class
        // names.
        Map<String, Duration> intervals = Binder.get(environment)
                .bind("ocp.scheduled-job.intervals", Bindable.mapOf(String.class, Duration.class))
                .orElse(Map.of());
        for (Job job : jobs.values()) {
            Duration interval = intervals.get(job.id());
            if (interval == null) {
                log.info("No interval set for scheduled job {}, not started", job.id());
                continue;
            }
            // With a fixed delay, the next run is counted from the end of the previous one, so the
            // scheduler never overlaps a job with itself. Every job's first run comes initialDelay
            // after start, with no staggering.
            scheduler.scheduleWithFixedDelay(() -> tick(job.id()),
                    Instant.now().plus(initialDelay), interval);
        }
    }

    @PreDestroy
    public void stop() {
        // Guarded because start returns before creating the scheduler when jobs are disabled.
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }

    /**
     * One run of the job; its outcome is recorded and returned.
     */
    public ScheduledJobRecord tick(String jobId) {
        Job job = jobs.get(jobId);
        // An unknown id fails at once and leaves no record.
        if (job == null) {
            throw new IllegalArgumentException("no scheduled job " + jobId);
        }
        LocalDateTime start = LocalDateTime.now();
        // The duration covers only the action, measured in milliseconds; for example, an action
        // taking 1.2 s records 1200.
        long begin = System.currentTimeMillis();
        ExecutionStatus status;
        String info;
        try {
            info = job.action().get();
            status = ExecutionStatus.SUCCESS;
        } catch (Skipped e) {
            info = e.getMessage();
            status = ExecutionStatus.SKIPPED;
        } catch (Exception e) {
            log.warn("Scheduled job {} failed: {}", jobId, e.getMessage(), e);
            // Prefixing the class name keeps the info readable when the message is null, e.g.
            // "IllegalStateException: null".
            info = e.getClass().getSimpleName() + ": " + e.getMessage();
            status = ExecutionStatus.FAILED;
        }
        ScheduledJobRecord record = ScheduledJobRecord.builder()
                .jobId(jobId)
                .serverId(localServer.getId())
                .executionTime(start)
                .durationMs(System.currentTimeMillis() - begin)
                .status(status)
                .execInfo(info)
                .build();
        // computeIfAbsent creates a job's deque once, so concurrent ticks of the same job lock the
        // same object.
        Deque<ScheduledJobRecord> kept = records.computeIfAbsent(jobId, id -> new ArrayDeque<>());
        synchronized (kept) {
            kept.addLast(record);
            // Drops the oldest record once the cap is passed: the 101st record evicts the first,
            // so the size is at most 100 after the block.
            if (kept.size() > KEPT_RECORDS) {
                kept.removeFirst();
            }
        }
        return record;
    }

    @Override
    public List<ScheduledJobInfo> getAllJobInfo() {
        // Lists every registered job, whether or not it has an interval and was started.
        return jobs.values().stream()
                .map(job -> ScheduledJobInfo.builder().jobId(job.id()).jobName(job.name()).build())
                .collect(Collectors.toList());
    }

    @Override
    public List<ScheduledJobStats> getAllJobStats() {
        List<ScheduledJobStats> result = new ArrayList<>();
        for (Job job : jobs.values()) {
            List<ScheduledJobRecord> runs;
            // A job that never ran gets a fresh empty deque that is not stored in the map, so its
            // stats show zero counts.
            Deque<ScheduledJobRecord> kept = records.getOrDefault(job.id(), new ArrayDeque<>());
            synchronized (kept) {
                // Copies under the lock, so the counts and durations below are computed on one
                // snapshot while ticks keep appending.
                runs = new ArrayList<>(kept);
            }
            ScheduledJobStats.ScheduledJobStatsBuilder stats = ScheduledJobStats.builder()
                    .jobId(job.id())
                    .serverId(localServer.getId())
                    .totalCount(runs.size())
                    .successCount(count(runs, ExecutionStatus.SUCCESS))
                    .failedCount(count(runs, ExecutionStatus.FAILED))
                    .skippedCount(count(runs, ExecutionStatus.SKIPPED))
                    .recordList(runs);
            // The rate, duration and last-run fields are set only when a run exists, which avoids
            // dividing by zero; otherwise they keep the builder's defaults.
            if (!runs.isEmpty()) {
                // The tail of the deque is the newest run.
                ScheduledJobRecord last = runs.get(runs.size() - 1);
                // The success rate is a fraction, not a percent, and skipped runs count in the
                // denominator: 3 successes out of 4 runs give 0.75.
                stats.successRate((double) count(runs, ExecutionStatus.SUCCESS) / runs.size())
                        .avgDurationMs(runs.stream().mapToLong(ScheduledJobRecord::getDurationMs).average()
                                .orElse(0))
                        .maxDurationMs(runs.stream().mapToLong(ScheduledJobRecord::getDurationMs).max().orElse(0))
                        .minDurationMs(runs.stream().mapToLong(ScheduledJobRecord::getDurationMs).min().orElse(0))
                        .lastExecutionTime(last.getExecutionTime())
                        .lastStatus(last.getStatus())
                        .lastExecInfo(last.getExecInfo());
            }
            result.add(stats.build());
        }
        return result;
    }

    private static long count(List<ScheduledJobRecord> runs, ExecutionStatus status) {
        return runs.stream().filter(r -> r.getStatus() == status).count();
    }

    /**
     * A schedule's id is its factory's simple class name, and each tick calls submit with that id.
     */
    private void schedule(ScheduleTemplateFactory factory, String name) {
        String id = factory.getClass().getSimpleName();
        jobs.put(id, new Job(id, name, () -> submit(id, factory)));
    }

    private String submit(String id, ScheduleTemplateFactory factory) {
        // A factory that is not an ISchedule counts as always ready and gets an empty Argument.
        ISchedule schedule = factory instanceof ISchedule ? (ISchedule) factory : null;
        if (schedule != null && !schedule.ready()) {
            throw new Skipped("not ready");
        }
        Long lastTaskId = lastTaskIds.get(id);
        // Only a singleton with a known previous task is checked. That task is looked up on each
        // tick, so once it reaches a terminate state the next tick submits again.
        if (factory.isSingleton() && lastTaskId != null
                && !taskInstanceManager.getTaskInstance(lastTaskId).getStatus().isTerminateState()) {
            // Thrown rather than returned so that tick records the run as SKIPPED.
            throw new Skipped("task " + lastTaskId + " still running");
        }
        Argument argument = schedule != null ? schedule.getArgument() : new Argument();
        // The template is requested from the factory again on each submission.
        TaskInstance task = taskInstanceManager.submitTask(factory.getTemplate(), argument, TaskType.SYS_SCHEDULED,
                SYSTEM_USER, null);
        // Stored only after a successful submit, so a failed submit leaves the previous task as
        // the one checked next time.
        lastTaskIds.put(id, task.getId());
        // Becomes the run's info, e.g. "task 42".
        return "task " + task.getId();
    }

    /**
     * Plain jobs return null, so their records carry no info.
     */
    private void job(Class<?> type, String name, Runnable run) {
        String id = type.getSimpleName();
        jobs.put(id, new Job(id, name, () -> {
            run.run();
            return null;
        }));
    }

    /**
     * A cluster job gets this server's clusters, read again on each run.
     */
    private void clusterJob(Class<?> type, String name, Consumer<List<ObClusterOverviewEntity>> run) {
        String id = type.getSimpleName();
        jobs.put(id, new Job(id, name, () -> {
            run.accept(clusters());
            return null;
        }));
    }

    private void shardJob(AbstractShardingClusterJob job) {
        String id = job.getClass().getSimpleName();
        jobs.put(id, new Job(id, job.getName(), () -> {
            List<ObClusterOverviewEntity> clusters = clusters();
            // The count returned by run fills the first %d; e.g. 3 successes among 5 clusters give
            // "3 of 5 clusters succeeded".
            return String.format("%d of %d clusters succeeded", job.run(clusters), clusters.size());
        }));
    }

    /**
     * This instance's clusters.
     */
    private List<ObClusterOverviewEntity> clusters() {
        List<ObClusterOverviewEntity> clusters = new ArrayList<>();
        // The cast expects each overview to be an ObClusterOverviewEntity; any other type throws
        // ClassCastException, which tick records as FAILED.
        for (ObClusterOverview overview : clusterDaoManager.allClusterOverviews()) {
            clusters.add((ObClusterOverviewEntity) overview);
        }
        // With one server the helper returns the list unchanged, so this instance handles every
        // cluster.
        return ShardingHelper.modByOcpServerId(clusters, ObClusterOverviewEntity::getId);
    }
}
