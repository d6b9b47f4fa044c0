/*
 * Saves a snapshot of a cluster's major compaction state to the metadb. Each collect reads the
 * compaction through a system operator. It then upserts the row keyed by cluster id and frozen
 * version.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterCompactionEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterCompactionRepository;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObClusterCompaction;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.time.OffsetDateTime;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Collects the cluster-wide major compaction of a cluster (before 4.0) into the metadb: one row a
 * frozen version, updated while it runs.
 */
@Service
public class CompactionCollectService {

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private ObClusterCompactionRepository clusterCompactionRepository;

    public void collectForObCluster(Long clusterId) {
        ObClusterCompaction compaction = systemObOperatorFactory.createClusterOperator(clusterId)
                .getClusterCompaction();
        // A repeat collect for the same frozen version updates the existing row; a new frozen
        // version starts a new row, so earlier rounds are kept.
        ObClusterCompactionEntity entity = clusterCompactionRepository
                .findByClusterIdAndFrozenVersion(clusterId, compaction.getFrozenVersion())
                .orElseGet(ObClusterCompactionEntity::new);
        entity.setClusterId(clusterId);
        entity.setFrozenVersion(compaction.getFrozenVersion());
        entity.setGlobalBroadcastVersion(compaction.getGlobalBroadcastVersion());
        entity.setLastMergedVersion(compaction.getLastMergedVersion());
        entity.setMergeStatus(compaction.getMergeStatus());
        entity.setMergeError(compaction.getMergeError());
        entity.setFrozenTime(compaction.getFrozenTime());
        // The collect time is reset on every call, so it shows the last refresh, not when the
        // round began.
        entity.setCollectTime(OffsetDateTime.now());
        clusterCompactionRepository.save(entity);
    }
}
