/*
 * Validates an ODP credential by decoding its secret, loading the proxy cluster named in it, and
 * trying to create an ODP operator against each of that cluster's servers with the secret's
 * password. Unlike the OB validator, every server is attempted and each gets its own detail. A
 * detail is either SUCCESS or CONNECT_FAILED, and a failed one carries a localized message naming
 * the server and the account root@proxysys. A cluster reported as empty returns an empty OB_PROXY
 * result with no attempt.
 */
package com.veldevel.ocp.service.credential.validator;

import com.google.common.collect.Lists;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.util.ConnectionValidationUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OdpCredentialValidator implements CredentialValidator {

    @Resource
    private ObproxyDaoManager obproxyDaoManager;

    @Resource
    private PropertyService propertyService;

    @Resource
    private SystemOdpOperatorFactory odpOperatorFactory;

    @Override
    public ValidationResult validate(CredentialEntity credential) {
        log.info("Validating odp credential {}", credential.safeGetSecret());
        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);
        ObJdbcSecret secret = SecretConvertor.toObJdbcSecret(credential.getSecret(), secretKey);

        String clusterName = secret.getClusterName();
        ObproxyClusterEntity cluster = obproxyDaoManager.findObproxyCluster(clusterName);

        // With no servers to try, the empty result is returned rather than a result with zero
        // details built below.
        if (cluster.isEmptyCluster()) {
            return ValidationResult.emptyResult(AccessTargetType.OB_PROXY);
        }

        List<ValidationDetail> details = Lists.newArrayList();
        Set<ObproxyServerEntity> obProxyServers = cluster.getServers();
        // Servers come from a Set, so detail order follows the set's iteration order rather than
        // any fixed ordering.
        for (ObproxyServerEntity entity : obProxyServers) {
            String ip = entity.getIp();
            Integer sqlPort = entity.getSqlPort();
            // The IP and cluster id are set before the attempt, so successful and failed details
            // both carry them.
            ValidationDetail detail = ValidationDetail.builder().ip(ip).targetId(cluster.getId()).build();
            try {
                // Creating the operator serves as the connection test; the returned operator is
                // discarded, and any exception marks the server as failed. The VPC id comes from
                // the server's cluster.
                odpOperatorFactory.createOdpOperator(ip, sqlPort, secret.getPassword(), entity.getCluster().getVpc().getId());
                detail.setConnectionResult(ConnectionResult.SUCCESS);
            } catch (Exception ex) {
                log.warn("Failed to validate ob proxy server connection, ip:{}, port:{}, errMsg:{}",
                        ip, sqlPort, ex.getMessage());
                detail.setConnectionResult(ConnectionResult.CONNECT_FAILED);
                // The failure message labels the target with IPUtils.serverName built from the
                // server's IP and SQL port.
                detail.setMessage(ConnectionValidationUtils.i18nMsg(ConnectionResult.CONNECT_FAILED,
                        IPUtils.serverName(ip, sqlPort),
                        "root@proxysys"));
            }
            details.add(detail);
        }
        return new ValidationResult(AccessTargetType.OB_PROXY, details);
    }
}
