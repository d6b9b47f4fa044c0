/*
 * Works with a cluster's obshell agents through an operator connected as the sys tenant's monitor
 * user. It deletes an agent server by IP, and checks whether a community edition cluster has an
 * agent on each of its non-deleted servers as recorded in the metadb.
 */
package com.veldevel.ocp.service.obshell;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * The obshell agents of a cluster, as the cluster lists them (its ocs agent servers).
 */
@Slf4j
@Component
public class ObShellManager {

    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    public void deleteOcsAgentServerByIp(Long clusterId, String ip) {
        log.info("Delete ocs agent server {} of cluster {}", ip, clusterId);
        // A new cluster operator is created for each call; the method only logs and delegates.
        systemObOperatorFactory.createClusterOperator(clusterId).deleteOcsAgentServerByIp(ip);
    }

    /**
     * True for a community edition cluster whose every server has an obshell agent.
     */
    @Transactional(readOnly = true)
    public boolean isCEWithAllServersIncluded(Long clusterId) {
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        ClusterOperator operator = systemObOperatorFactory.createClusterOperator(clusterId);
        String edition = operator.getEditionName();
        // The edition counts as community when it equals CE in any case or contains "community",
        // so "CE" and "Community Edition" both pass; any other edition, or a null one, returns
        // false before the agents are listed.
        if (!"CE".equalsIgnoreCase(edition) && !StringUtils.containsIgnoreCase(edition, "community")) {
            return false;
        }
        Set<String> agentIps = operator.listOcsAgentServers().stream().map(ObServer::getSvrIp)
                .collect(Collectors.toSet());
        // Deleted servers run no agent, so only the others count.
        List<ObServerEntity> servers = cluster.getServers().stream().filter(ObServerEntity::isNotDeleted).toList();
        // A cluster with no non-deleted servers gives false rather than an empty-match true;
        // otherwise each server IP must be an agent IP, so servers A and B with agents on A, B and
        // C give true.
        return !servers.isEmpty() && servers.stream().map(ObServerEntity::getIp).allMatch(agentIps::contains);
    }
}
