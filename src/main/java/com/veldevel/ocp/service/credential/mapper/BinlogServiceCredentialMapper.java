/*
 * Maps binlog service credentials. Creation looks up the binlog cluster by id, builds an
 * ObJdbcSecret from that cluster's name, fixed tenant and user values and the caller's password,
 * and links the entity to the cluster through one access row. Reading delegates to the OB_PROXY
 * mapper, and modify and validate delegate to the OB mapper. Each delegate is fetched as a Spring
 * bean through CredentialMapper.of, so the result depends on those mappers.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class BinlogServiceCredentialMapper implements CredentialMapper {

    @Resource
    private BinlogClusterService binlogClusterService;

    @Override
    public Credential mapToModel(CredentialEntity entity, String secretKey) {
        // Decoding is left entirely to the OB_PROXY mapper, so that mapper decides the model's
        // fields, including its target type.
        return CredentialMapper.of(AccessTargetType.OB_PROXY).mapToModel(entity, secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        credential.setName(UUID.randomUUID().toString());
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());

        ObJdbcCredentialProperty property = param.getObJdbcCredentialProperty();
        Long clusterId = property.getClusterId();
        // The id is checked before the cluster lookup; a missing clusterId fails with
        // COMMON_ILLEGAL_ARGUMENT naming "clusterId".
        ExceptionUtils.require(clusterId != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "clusterId");

        ObJdbcSecret secret = new ObJdbcSecret();
        BinlogCluster cluster = binlogClusterService.getBinlogCluster(clusterId);
        // The cluster name comes from the stored binlog cluster record, not from the request's
        // property.
        secret.setClusterName(cluster.getName());
        // 租户名和用户名使用固定的占位值
        secret.setTenantName("");
        secret.setUsername("admin");
        secret.setPassword(property.getPassword());

        credential.setSecret(SecretConvertor.toPersistString(secret, secretKey));
        CredentialAccessEntity accessEntity = new CredentialAccessEntity();
        // The access row links the credential to the binlog cluster id that was checked above.
        accessEntity.setTargetId(clusterId);
        credential.setDeleted(false);
        credential.setAccesses(Collections.singletonList(accessEntity));
        return credential;
    }

    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        // Modification reuses the OB mapper, so the ObJdbcCredentialProperty on the modify param
        // is read as an OB JDBC credential.
        return CredentialMapper.of(AccessTargetType.OB).mapToEntity(param, secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        return CredentialMapper.of(AccessTargetType.OB).mapToEntity(param, secretKey);
    }
}
