/*
 * Builds and reads credentials whose secret is an ObJdbcSecret bound to one cluster looked up
 * through ObproxyDaoManager. On create, the secret is filled from the cluster's name, fixed tenant
 * and user values and the request's password, then stored via SecretConvertor with secretKey, and
 * one access entry pointing at the cluster id is recorded. Modify and validate requests are handed
 * on to the mapper that CredentialMapper.of returns for AccessTargetType.OB.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;

import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.UUID;

import org.springframework.stereotype.Component;

@Component
public class OdpCredentialMapper implements CredentialMapper {

    /**
     * Used only during creation, to resolve clusterId to the cluster whose name goes into the
     * secret.
     */
    @Resource
    private ObproxyDaoManager obproxyDaoManager;

    @Override
    public Credential mapToModel(CredentialEntity credentialEntity, String secretKey) {
        Credential credential = new Credential();
        credential.setId(credentialEntity.getId());
        credential.setName(credentialEntity.getName());
        credential.setDescription(credentialEntity.getDescription());
        // Unlike the mappers that hard-code their target type, this one copies the entity's stored
        // access target into the model.
        credential.setTargetType(credentialEntity.getAccessTarget());
        credential.setObJdbcSecret(SecretConvertor.toObJdbcSecret(credentialEntity.getSecret(), secretKey));
        return credential;
    }

    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credentialEntity = new CredentialEntity();
        // The name is a random UUID string, so any name in the request is ignored and each create
        // yields a distinct name.
        credentialEntity.setName(UUID.randomUUID().toString());
        credentialEntity.setDescription(param.getDescription());
        credentialEntity.setAccessTarget(param.getTargetType());

        ObJdbcCredentialProperty property = param.getObJdbcCredentialProperty();
        Long clusterId = property.getClusterId();
        // The property itself must be non-null, since getClusterId is called on it. A null
        // clusterId is rejected with COMMON_ILLEGAL_ARGUMENT naming the field, before any cluster
        // lookup runs.
        ExceptionUtils.require(clusterId != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "clusterId");
        ObJdbcSecret secret = new ObJdbcSecret();
        ObproxyClusterEntity cluster = obproxyDaoManager.nullSafeGetCluster(clusterId);
        secret.setClusterName(cluster.getName());
        // Tenant name and username are fixed values; only the password comes from the request.
        secret.setTenantName("proxysys");
        secret.setUsername("root");
        secret.setPassword(property.getPassword());
        credentialEntity.setSecret(SecretConvertor.toPersistString(secret, secretKey));

        // Exactly one access entry is recorded, with only its target id set. For example,
        // clusterId 7 gives accesses [targetId=7].
        CredentialAccessEntity accessEntity = new CredentialAccessEntity();
        accessEntity.setTargetId(clusterId);

        credentialEntity.setDeleted(false);
        credentialEntity.setAccesses(Collections.singletonList(accessEntity));
        return credentialEntity;
    }

    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        // Modify follows the OB mapper's rules, so the cluster lookup above does not run here.
        return CredentialMapper.of(AccessTargetType.OB).mapToEntity(param, secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        // Validation is delegated to the OB mapper in the same way.
        return CredentialMapper.of(AccessTargetType.OB).mapToEntity(param, secretKey);
    }
}
