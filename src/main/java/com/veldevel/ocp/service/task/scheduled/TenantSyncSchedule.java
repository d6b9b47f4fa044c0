/*
 * Schedules a tenant information sync over the clusters that are not being created, deleted, moved
 * out, stopped or stopping. getArgument reads every cluster overview, keeps the ids that pass
 * filterClusters and stores them as strings under the CLUSTER_IDS key. The template registers
 * SyncAllTenantInfoTask with that same key name, which ties the task to the list. ready rebuilds
 * the argument and skips the run when the list is empty.
 */
package com.veldevel.ocp.service.task.scheduled;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.task.common.Argument;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Template;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.schedule.ISchedule;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.business.tenant.SyncAllTenantInfoTask;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("TenantSyncSchedule")
public class TenantSyncSchedule implements ISchedule {

    @Override
    public Template getTemplate() {
        TemplateBuilder builder = new TemplateBuilder();
        builder.name("Sync tenant information");
        // The second argument is the CLUSTER_IDS key name, the same key that getArgument fills.
        builder.andThen(new SyncAllTenantInfoTask(), ContextKey.CLUSTER_IDS.getValue());
        return builder.build();
    }

    @Override
    public Argument getArgument() {
        Map<String, ClusterDaoManager> beans = BeanUtils.getBeansOfType(ClusterDaoManager.class);
        // Uses the first ClusterDaoManager bean in the map's iteration order.
        ClusterDaoManager clusterDaoManager = beans.values().stream().findFirst().orElse(null);
        List<ObClusterOverview> clusterOverviewList = clusterDaoManager.allClusterOverviews();
        // For example, cluster 3 with an unlisted status and cluster 5 with STOPPED give the list
        // ["3"].
        List<String> clusterIdStrList = clusterOverviewList.stream()
                .filter(this::filterClusters)
                .map(ObClusterOverview::getId)
                .map(String::valueOf)
                .collect(Collectors.toList());
        Argument argument = new Argument();
        argument.putList(ContextKey.CLUSTER_IDS.getValue(), clusterIdStrList);
        return argument;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    /**
     * Each call queries the cluster overviews again through getArgument.
     */
    @Override
    public boolean ready() {
        // return false to skip the run if no cluster id found
        return !getArgument().getList(ContextKey.CLUSTER_IDS.getValue()).isEmpty();
    }

    /**
     * Returns true to keep a cluster, and false for each of the five excluded statuses.
     */
    private boolean filterClusters(ObClusterOverview cluster) {
        return !(ObClusterStatus.CREATING.equals(cluster.getStatus()) || ObClusterStatus.DELETING.equals(
                cluster.getStatus()) || ObClusterStatus.MOVINGOUT.equals(cluster.getStatus())
                || ObClusterStatus.STOPPING.equals(cluster.getStatus()) || ObClusterStatus.STOPPED.equals(cluster
                .getStatus()));
    }

}
