/*
 * Acts as the first step of cluster creation. run pauses for a fixed time, then writes RUNNING as
 * the target cluster, zone and server status into the shared Context, where later subtasks can
 * read it. Its rollback undoes setup done before the task: it releases each host listed under
 * HOST_IDS for the recorded service type and name, then deletes the cluster's related records and
 * the cluster record. retry just repeats run, pause included.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class PrepareCreateClusterTask implements Subtask {
    /**
     * Length of run's pause in seconds, 5 by default; it is an instance field, so each task object
     * carries its own value.
     */
    private long sleepSecondsForAvoidTaskStatusSaveConflict = 5;

    @Override
    public String getName() {
        return "Prepare install cluster";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public void cancel() {

    }

    @Override
    public Context run(Context context) {
        log.info("host resource has been reserved before task, start with this task"
                + " for unreserve host while rollback");
        try {
            // An interrupted sleep is not fatal: the interrupt flag is restored and run still
            // writes the three target statuses.
            TimeUnit.SECONDS.sleep(sleepSecondsForAvoidTaskStatusSaveConflict);
            log.debug("sleep {} seconds", sleepSecondsForAvoidTaskStatusSaveConflict);
        } catch (InterruptedException e) {
            log.warn("sleep interrupted");
            Thread.currentThread().interrupt();
        }

        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_SERVER_STATUS, ObServerStatus.RUNNING.toString());
        return context;
    }

    @Override
    public Context rollback(Context c) {
        // Hosts are released before the cluster is deleted. A failure while releasing propagates
        // out of rollback, so deleteCluster is never reached; deleteCluster itself swallows its
        // own errors.
        unReserveHost(c);
        deleteCluster(c);
        return c;
    }

    @Override
    public Context retry(Context c) {
        return run(c);
    }

    private void deleteCluster(Context c) {
        ClusterService clusterService = BeanUtils.getBean(ClusterService.class);
        long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        // Both deletes share one try block, so if deleting related info throws, the cluster record
        // stays in place and only a warning is logged.
        try {
            clusterService.deleteClusterRelatedInfo(clusterId);
            clusterService.deleteClusterInfo(clusterId);
        } catch (Exception ex) {
            log.warn("deleteCluster failed, message={}", ex.getMessage());
        }
    }

    private void unReserveHost(Context c) {
        HostServiceManager hostServiceManager = BeanUtils.getBean(HostServiceManager.class);
        String serviceType = ContextUtils.getContextValue(c, ContextKey.SERVICE_TYPE);
        String serviceName = ContextUtils.getContextValue(c, ContextKey.SERVICE_NAME);
        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        log.info("unreserve host start, hostIds={}", hostIds);
        for (long hostId : hostIds) {
            // HostServiceType.valueOf throws IllegalArgumentException when the stored type is not
            // an enum constant name, which stops the loop part-way with the earlier hosts already
            // released.
            hostServiceManager.unReserveHost(hostId, HostServiceType.valueOf(serviceType), serviceName);
            log.info("unreserve host {} for service {} {}", hostId, serviceType, serviceName);
        }
        log.info("unreserve host done, hostIds={}", hostIds);
    }
}
