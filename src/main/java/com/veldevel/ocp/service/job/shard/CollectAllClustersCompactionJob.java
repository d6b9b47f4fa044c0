package com.veldevel.ocp.service.job.shard;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.CompactionCollectService;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CollectAllClustersCompactionJob extends AbstractShardingClusterJob {

    @Override
    public String getName() {
        return "Collect compaction for all clusters";
    }

    @Override
    public boolean processCluster(ObClusterOverviewEntity clusterEntity) {
        try {
            String version = clusterEntity.getObVersion();
            if (ObSdkUtils.versionBefore(version, "4.0.0.0")) {
                BeanUtils.getBean(CompactionCollectService.class).collectForObCluster(clusterEntity.getId());
                log.info("compaction collect success, cluster={}", clusterEntity);
            } else {
                log.info("Ob version >= 4.0.0.0, skip collect compaction");
            }
            return true;
        } catch (Exception ex) {
            // Any exception fails only this cluster and is returned as false instead of
            // propagating.
            log.error("compaction collect failed: ", ex);
            return false;
        }
    }
}
