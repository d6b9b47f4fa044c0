/*
 * Lists the clusters whose agent settings point their SQL audit at one stored integration. The
 * credential's secret becomes the set of agent parameter values such a cluster must have. The
 * recorded agent parameter changes of clusters are grouped by cluster, and the clusters whose
 * grouped values equal that set exactly are looked up and returned by id and name.
 */
package com.veldevel.ocp.obops.sqlaudit;

import com.veldevel.ocp.core.constant.parameter.ServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentConfigPropertiesChangeRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditClusterInfo;
import com.veldevel.ocp.service.credential.CredentialService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Where the clusters' SQL audit goes. A cluster writes its SQL audit to an ES or SLS integration
 * when its cluster-scope agent parameters name that output and the integration's address.
 */
@Service
public class SqlAuditManagerService {

    /**
     * Agent parameter naming where the audit is written; the value expected here is es or sls.
     */
    private static final String OUTPUT_TYPE = "monagent.audit.output.type";

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private HostAgentConfigPropertiesChangeRepository changeRepository;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    /**
     * The clusters writing their SQL audit to the ES or SLS integration stored as this credential.
     */
    public List<SqlAuditClusterInfo> getUsingClusterList(Long credentialId) {
        // An ES secret is checked before an SLS one, so a credential holding both is matched as
        // ES.
        Credential credential = credentialService.getCredential(credentialId);
        Map<String, String> expected = new LinkedHashMap<>();
        if (credential.getEsSecret() != null) {
            expected.put(OUTPUT_TYPE, "es");
            expected.put("monagent.sql.audit.es.addresses", credential.getEsSecret().getUrl());
        } else if (credential.getSlsSecret() != null) {
            expected.put(OUTPUT_TYPE, "sls");
            expected.put("monagent.metricstore.write.endpoint", credential.getSlsSecret().getEndpoint());
            expected.put("monagent.metricstore.write.project.name", credential.getSlsSecret().getProject());
        } else {
            // A credential with neither secret matches no cluster.
            return Collections.emptyList();
        }
        // Only cluster rows whose name is one of the expected keys are kept. A null current value
        // becomes an empty string, and when a cluster has several rows of one name, the later one
        // in the list wins.
        Map<Long, Map<String, String>> clusterParameters = changeRepository.findAll().stream()
                .filter(change -> change.getServiceType() == ServiceType.OBCLUSTER
                        && expected.containsKey(change.getName()))
                .collect(Collectors.groupingBy(HostAgentConfigPropertiesChangeEntity::getServiceId,
                        Collectors.toMap(HostAgentConfigPropertiesChangeEntity::getName,
                                change -> Objects.toString(change.getCurrentValue(), ""), (a, b) -> b)));
        // Map equality needs every expected key present with the same value: a cluster with output
        // type es but no address row has one entry against two and is left out. Clusters the dao
        // cannot find are dropped.
        return clusterParameters.entrySet().stream()
                .filter(entry -> entry.getValue().equals(expected))
                .map(entry -> clusterDaoManager.tryGetObClusterById(entry.getKey()))
                .flatMap(Optional::stream)
                .map(cluster -> SqlAuditClusterInfo.builder().clusterId(cluster.getId())
                        .clusterName(cluster.getName()).build())
                .collect(Collectors.toList());
    }
}
