package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Starts compactions of clusters.
 */
@Slf4j
@Service
public class CompactionOperateService {

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    /**
     * A major compaction of the whole cluster (before 4.0, where compactions are cluster-wide).
     */
    public void triggerCompactionForObCluster(Long clusterId) {
        log.info("Trigger major compaction of cluster {}", clusterId);
        systemObOperatorFactory.createClusterOperator(clusterId).triggerCompaction();
    }
}
