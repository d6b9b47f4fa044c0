/*
 * Validates an OB JDBC credential by decoding its secret, resolving the cluster and tenant it
 * targets, and trying a JDBC connection to each server of that cluster in turn. The first server
 * that connects ends the loop and yields a single-detail OB result. If no server connects,
 * including when the cluster lists no servers, one CONNECT_FAILED detail naming the cluster and
 * user@tenant is returned instead. When the credential has access records, the cluster comes from
 * the first record's target id. Otherwise it is found by name, preferring a primary cluster among
 * the non-abandoned ones.
 */
package com.veldevel.ocp.service.credential.validator;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.enums.CompatibilityMode;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.credential.util.ConnectionValidationUtils;

import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ObCredentialValidator implements CredentialValidator {

    @Resource
    private ClusterDaoManager clusterDaoManager;

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Resource
    private PropertyService propertyService;

    @Resource
    private HostDaoManager hostDaoManager;

    @Override
    public ValidationResult validate(CredentialEntity credential) {
        log.info("Validating credential {}", credential.safeGetSecret());
        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);
        ObJdbcSecret secret = SecretConvertor.toObJdbcSecret(credential.getSecret(), secretKey);
        ObClusterEntity cluster;
        // Only the first access entry is consulted, and its target id is treated as a cluster id.
        if (CollectionUtils.isNotEmpty(credential.getAccesses())) {
            Long clusterId = credential.getAccesses().get(0).getTargetId();
            cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        } else {
            cluster = findClusterByName(secret.getClusterName());
        }
        // The tenant is resolved by the secret's tenant name within the chosen cluster, so the
        // same tenant name in another cluster is never matched.
        ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(cluster.getId(), secret.getTenantName());
        List<ObServerEntity> servers = cluster.getServers();

        // Every tenant mode other than MYSQL maps to ORACLE compatibility.
        CompatibilityMode mode = tenant.getMode() == TenantMode.MYSQL
                ? CompatibilityMode.MYSQL
                : CompatibilityMode.ORACLE;

        // Servers are tried sequentially and the loop returns on the first success, so later
        // servers are not contacted and the result never holds more than one detail.
        for (ObServerEntity server : servers) {
            ValidationDetail detail = validate0(server, secret, mode);
            if (ConnectionResult.SUCCESS.equals(detail.getConnectionResult())) {
                return new ValidationResult(AccessTargetType.OB, Collections.singletonList(detail));
            }
        }
        log.info("Failed to validate credential {}", credential.safeGetSecret());
        // The failure message takes the cluster and tenant names from the resolved entities, while
        // the per-server messages in validate0 use the names stored in the secret.
        String message = ConnectionValidationUtils.i18nMsg(ConnectionResult.CONNECT_FAILED,
                cluster.getName(),
                secret.getUsername() + "@" + tenant.getName());
        ValidationDetail detail = ValidationDetail.builder()
                .connectionResult(ConnectionResult.CONNECT_FAILED)
                .message(message)
                .build();
        return new ValidationResult(AccessTargetType.OB, Collections.singletonList(detail));
    }

    /**
     * Resolves the server's host to get its inner IP and VPC id, attempts a JDBC connection with
     * the secret's cluster, tenant, user and password in the given mode, and wraps the outcome in
     * a detail with the IP, SQL port, result and localized message.
     */
    private ValidationDetail validate0(ObServerEntity server, ObJdbcSecret secret, CompatibilityMode mode) {
        HostEntity host = hostDaoManager.findHostEntity(server.getHostId());
        String ip = host.getInnerIpAddress();
        Integer sqlPort = server.getSqlPort();
        String clusterName = secret.getClusterName();
        String tenantName = secret.getTenantName();
        String username = secret.getUsername();
        log.info("Validating connecting server {} using secret {}", ip, secret);
        boolean pass = ConnectionValidationUtils.validateJdbcConnection(clusterName,
                tenantName,
                username,
                secret.getPassword(),
                ip,
                sqlPort,
                mode,
                host.getVpc().getId());
        ConnectionResult result = pass ? ConnectionResult.SUCCESS : ConnectionResult.CONNECT_FAILED;
        String message = ConnectionValidationUtils.i18nMsg(result, clusterName, username + "@" + tenantName);
        log.info("Finish to connect server {} using secret {}, result:{}", ip, secret, result);
        return new ValidationDetail(null, null, ip, sqlPort, result, message);
    }

    /**
     * Drops abandoned clusters, requires at least one to remain (otherwise a COMMON_NOT_FOUND
     * error), then takes the first primary cluster in list order. If none is primary, it logs a
     * warning and uses the first remaining cluster. Example: [standby A, primary B] gives B, and
     * [standby A, standby C] gives A.
     */
    private ObClusterEntity findClusterByName(String clusterName) {
        List<ObClusterEntity> clusters = clusterDaoManager.listClusters(clusterName).stream()
                .filter(c -> !c.getStatus().isAbandoned()).collect(Collectors.toList());
        ExceptionUtils.require(clusters.size() > 0, ErrorCodes.COMMON_NOT_FOUND, ObClusterEntity.class, clusterName);
        ObClusterEntity cluster = clusters.stream()
                .filter(c -> c.getType().isPrimary()).findFirst().orElse(null);
        if (cluster == null) {
            log.warn("Primary cluster of {} is not found", clusterName);
            cluster = clusters.get(0);
        }
        return cluster;
    }

}
