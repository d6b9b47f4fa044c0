/*
 * Prepares taking over an existing cluster. run writes RUNNING as the target cluster, zone and
 * server status into the Context, and retry repeats that. Rollback deletes what the takeover
 * recorded, in this order: the cluster's related info and record under CLUSTER_ID, then each id
 * listed under ADD_HOST_IDS, ADD_IDC_IDS and ADD_REGION_IDS. Each delete has its own try block, so
 * a failure is logged as a warning and the remaining steps still run.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.RegionService;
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

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class PrepareTakeOverClusterTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare take over cluster";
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
        context.put(ContextKey.TARGET_CLUSTER_STATUS, ObClusterStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_ZONE_STATUS, ObZoneStatus.RUNNING.toString());
        context.put(ContextKey.TARGET_SERVER_STATUS, ObServerStatus.RUNNING.toString());
        return context;
    }

    @Override
    public Context rollback(Context c) {
        deleteCluster(c);
        deleteHost(c);
        deleteIdc(c);
        deleteRegion(c);
        log.info("rollback finished");
        return c;
    }

    @Override
    public Context retry(Context ctx) {
        // The Context returned by run is ignored here. This works because run changes and returns
        // the same object it is given.
        run(ctx);
        return ctx;
    }

    private void deleteCluster(Context c) {
        ClusterService clusterService = BeanUtils.getBean(ClusterService.class);
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        log.info("delete cluster metadata");
        // Related info and the cluster record are in separate try blocks, so the record is still
        // deleted when removing related info fails, unlike the single block in
        // PrepareCreateClusterTask.
        try {
            clusterService.deleteClusterRelatedInfo(clusterId);
        } catch (Exception ex) {
            log.warn("delete cluster related info failed, message={}", ex.getMessage());
        }
        try {
            clusterService.deleteClusterInfo(clusterId);
        } catch (Exception ex) {
            log.warn("delete cluster failed, message={}", ex.getMessage());
        }
        log.info("delete cluster finished");
    }

    private void deleteHost(Context c) {
        HostService hostService = BeanUtils.getBean(HostService.class);
        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.ADD_HOST_IDS);
        // CollectionUtils.isEmpty treats null and an empty list alike, so a takeover that added no
        // hosts skips this step without logging.
        if (CollectionUtils.isEmpty(hostIds)) {
            return;
        }
        log.info("delete host started, hostIds={}", hostIds);
        for (long hostId : hostIds) {
            try {
                // A failed host does not stop the loop; every remaining id is still attempted.
                hostService.deleteHost(hostId, true, false);
                log.info("delete host {}", hostId);
            } catch (Exception ex) {
                log.warn("delete host {} failed, message={}", hostId, ex.getMessage());
            }
        }
        log.info("delete host finished");
    }

    private void deleteIdc(Context c) {
        IdcService idcService = BeanUtils.getBean(IdcService.class);
        List<Long> idcIds = ContextUtils.getContextLongList(c, ContextKey.ADD_IDC_IDS);
        if (CollectionUtils.isEmpty(idcIds)) {
            return;
        }
        for (long idcId : idcIds) {
            try {
                idcService.deleteIdc(idcId);
            } catch (Exception ex) {
                log.warn("delete idc {} failed, message={}", idcId, ex.getMessage());
            }
        }
    }

    /**
     * Regions are removed last, after hosts and IDCs. As in deleteIdc, failures are only logged,
     * and there is no start or finish log.
     */
    private void deleteRegion(Context c) {
        RegionService regionService = BeanUtils.getBean(RegionService.class);
        List<Long> regionIds = ContextUtils.getContextLongList(c, ContextKey.ADD_REGION_IDS);
        if (CollectionUtils.isEmpty(regionIds)) {
            return;
        }
        for (long regionId : regionIds) {
            try {
                regionService.deleteRegion(regionId);
            } catch (Exception ex) {
                log.warn("delete region {} failed, message={}", regionId, ex.getMessage());
            }
        }
    }
}
