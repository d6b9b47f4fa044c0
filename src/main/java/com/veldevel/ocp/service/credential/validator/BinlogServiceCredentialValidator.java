/*
 * Validates a binlog service credential by resolving the binlog cluster named in the decoded
 * secret and logging in to its servers with the secret's username and password. validate turns the
 * boolean from validate0 into the single ValidationDetail for the cluster. On failure it attaches
 * a localized connection-failed message naming the cluster and user. An unknown cluster name is
 * rejected through ExceptionUtils.require with BINLOG_CLUSTER_NAME_NOT_FOUND rather than reported
 * as a failed detail.
 */
package com.veldevel.ocp.service.credential.validator;

import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.binlog.model.BinlogServer;
import com.veldevel.ocp.binlogsdk.operator.ConnectProperties;
import com.veldevel.ocp.binlogsdk.operator.SimpleBinlogOperator;
import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.util.ConnectionValidationUtils;

import jakarta.annotation.Resource;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class BinlogServiceCredentialValidator implements CredentialValidator {
    @Resource
    private PropertyService propertyService;

    @Resource
    private BinlogClusterService binlogClusterService;

    @Override
    public ValidationResult validate(CredentialEntity credential) {
        log.info("Validating binlog service credential {}", credential.safeGetSecret());

        // 先根据 clusterName 找到 cluster，再用 username/password 逐个连接 server 并列出节点。
        // 任一 server 连接成功即校验通过。
        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);
        ObJdbcSecret secret = SecretConvertor.toObJdbcSecret(credential.getSecret(), secretKey);

        String clusterName = secret.getClusterName();
        // orElse(null) turns an empty Optional into null so the require check below can reject it,
        // passing the cluster name as the message argument.
        BinlogCluster binlogCluster = binlogClusterService.findBinlogClusterByName(clusterName).orElse(null);
        ExceptionUtils.require(binlogCluster != null,
                ErrorCodes.BINLOG_CLUSTER_NAME_NOT_FOUND, clusterName);

        String username = secret.getUsername();
        boolean connectSuccess = validate0(binlogCluster, username, secret.getPassword());
        // The detail's target id is the cluster id, not the id of whichever server answered, so
        // the result reads the same no matter which server succeeded.
        ValidationDetail detail = ValidationDetail.builder().targetId(binlogCluster.getId()).build();
        if (connectSuccess) {
            detail.setConnectionResult(ConnectionResult.SUCCESS);
        } else {
            detail.setConnectionResult(ConnectionResult.CONNECT_FAILED);
            detail.setMessage(
                    ConnectionValidationUtils.i18nMsg(ConnectionResult.CONNECT_FAILED, binlogCluster.getName(),
                            username));
        }
        return new ValidationResult(AccessTargetType.BINLOG_SERVICE, Collections.singletonList(detail));
    }

    /**
     * Tries servers in list order and stops at the first whose listNodes call returns. For servers
     * A, B, C where A fails and B answers, C is never contacted and the result is true. Every
     * failure is logged and skipped, including Errors, since Throwable is caught. An empty server
     * list or all servers failing returns false.
     */
    private boolean validate0(BinlogCluster binlogCluster, String username, String password) {
        for (BinlogServer server : binlogCluster.getServers()) {
            log.info("Check binlog service password of server {}:{}", server.getIp(), server.getPort());
            try {
                ConnectProperties connectProperties = ConnectProperties.builder()
                        .address(server.getIp())
                        .port(server.getPort())
                        .username(username)
                        .password(password)
                        .build();
                SimpleBinlogOperator operator = new SimpleBinlogOperator(connectProperties);
                // The node list is discarded; a normal return is what proves the login worked.
                operator.listNodes();
                return true;
            } catch (Throwable th) {
                log.warn("Failed to check binlog service connect of server {}:{}", server.getIp(),
                        server.getPort(), th);
            }
        }
        return false;
    }
}
