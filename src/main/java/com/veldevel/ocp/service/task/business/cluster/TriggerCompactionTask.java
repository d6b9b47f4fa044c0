package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.CompactionOperateService;
import com.veldevel.ocp.obops.tenant.TenantCompactionService;
import com.veldevel.ocp.obops.tenant.model.TenantCompaction;
import com.veldevel.ocp.obops.tenant.param.TriggerCompactionParam;
import com.veldevel.ocp.obsdk.accessor.compaction.model.ObTenantCompactionStatus;
import com.veldevel.ocp.obsdk.connector.ObConnectors;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TriggerCompactionTask implements Subtask {

    @Override
    public String getName() {
        return "Trigger compaction";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        // The id picks the metadb record, while the context's name, not the entity's, is the key
        // for connection invalidation.
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        String clusterName = ContextUtils.getContextValue(c, ContextKey.CLUSTER_NAME);
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);
        CompactionOperateService compactionOperateService = BeanUtils.getBean(CompactionOperateService.class);
        TenantCompactionService tenantCompactionService = BeanUtils.getBean(TenantCompactionService.class);
        // The version is read once outside the runnable, so every retry takes the same branch.
        String obVersion = cluster.getObVersion();
        Runnable runnable = () -> {
            if (ObSdkUtils.versionAfter(obVersion, "4.0.0.0")) {
                List<TenantCompaction> compactions =
                    Optional.ofNullable(tenantCompactionService.getAllTenantCompactions(clusterId))
                        .orElse(Collections.emptyList());
                List<ObTenantCompactionStatus> status =
                    compactions.stream().map(TenantCompaction::getStatus).collect(Collectors.toList());
                // Any status other than IDLE skips the trigger. For two tenants that are both IDLE
                // the batch runs, while one non-IDLE status is enough to skip. The skip returns
                // normally rather than throwing, so it is not a failure.
                if (status.stream().anyMatch(s -> !s.equals(ObTenantCompactionStatus.IDLE))) {
                    log.info("cluster {} has tenant compaction not idle, skip trigger compaction", clusterId);
                    return;
                }
                // The batch covers every tenant on the cluster entity, not only those seen in the
                // compaction list.
                List<Long> tenantIdList = cluster.getTenants().stream().map(ObTenantEntity::getId)
                    .collect(Collectors.toList());
                TriggerCompactionParam param = TriggerCompactionParam.builder().tenantIdList(tenantIdList).build();
                tenantCompactionService.batchTriggerTenantCompaction(cluster.getId(), param);
            } else {
                compactionOperateService.triggerCompactionForObCluster(clusterId);
            }
        };
        Retry.executeUntilSuccessWithLimit(runnable, () -> {
            ObConnectors.invalidate(clusterName);
        }, 5, 5);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
