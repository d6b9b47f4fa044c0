/*
 * Maps OB JDBC credentials, whose secret stores cluster name, tenant name, username and password.
 * Creation resolves a cluster id, through the tenant when a tenant id is given and otherwise from
 * the request, and requires it. It records that id only in a single access row, not in the secret.
 * Reading restores clusterId from the first access row. Validation adds an access row only when
 * the request names a cluster, and modification never does.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialAccessEntity;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import jakarta.annotation.Resource;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class ObCredentialMapper implements CredentialMapper {
    @Resource
    private TenantDaoManager tenantDaoManager;

    @Override
    public Credential mapToModel(CredentialEntity entity, String secretKey) {
        Credential credential = new Credential();
        credential.setId(entity.getId());
        credential.setName(entity.getName());
        credential.setDescription(entity.getDescription());
        credential.setTargetType(entity.getAccessTarget());
        credential.setObJdbcSecret(SecretConvertor.toObJdbcSecret(entity.getSecret(), secretKey));
        List<CredentialAccessEntity> accesses = entity.getAccesses();
        if (CollectionUtils.isNotEmpty(accesses)) {
            // The cluster id is not part of the serialized secret, so it is rebuilt from the first
            // access row. With no rows it keeps whatever value the decoded secret has.
            credential.getObJdbcSecret().setClusterId(accesses.get(0).getTargetId());
        }
        return credential;
    }

    @Override
    public CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        credential.setName(UUID.randomUUID().toString());
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());

        ObJdbcCredentialProperty property = param.getObJdbcCredentialProperty();

        ObJdbcSecret obJdbcSecret = new ObJdbcSecret();
        Long clusterId;
        // A tenant id takes precedence over a cluster id. For example, tenantId 5 in cluster 2
        // sent with clusterId 3 links the credential to cluster 2.
        if (property.getTenantId() != null) {
            ObTenantEntity tenant = tenantDaoManager.nullSafeGetTenant(property.getTenantId());
            clusterId = tenant.getClusterId();
        } else {
            clusterId = property.getClusterId();
        }
        // This fails when neither id is given, or when the tenant has no cluster id, with
        // COMMON_ILLEGAL_ARGUMENT naming "clusterId".
        ExceptionUtils.require(clusterId != null, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "clusterId");
        // Cluster and tenant names come from the request, not from the tenant looked up above, so
        // they may not match the resolved cluster.
        obJdbcSecret.setClusterName(property.getClusterName());
        obJdbcSecret.setTenantName(property.getTenantName());
        obJdbcSecret.setUsername(property.getUsername());
        obJdbcSecret.setPassword(property.getPassword());

        // The secret is built from the same four fields attachSecret uses, so created and modified
        // secrets have one shape.
        credential.setSecret(SecretConvertor.toPersistString(obJdbcSecret, secretKey));
        CredentialAccessEntity accessEntity = new CredentialAccessEntity();
        accessEntity.setTargetId(clusterId);
        credential.setAccesses(Collections.singletonList(accessEntity));
        credential.setDeleted(false);
        return credential;
    }

    @Override
    public CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        credential.setDescription(param.getDescription());
        credential.setAccessTarget(param.getTargetType());
        return attachSecret(credential, param.getObJdbcCredentialProperty(), secretKey);
    }

    @Override
    public CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey) {
        CredentialEntity credential = new CredentialEntity();
        credential.setAccessTarget(param.getTargetType());
        ObJdbcCredentialProperty credentialProperty = param.getObJdbcCredentialProperty();
        // Only an explicit clusterId adds an access row here; a tenant id is not resolved to a
        // cluster during validation.
        if (credentialProperty.getClusterId() != null) {
            credential.setAccesses(Collections.singletonList(CredentialAccessEntity
                    .builder().targetId(credentialProperty.getClusterId()).build()));
        }
        return attachSecret(credential, credentialProperty, secretKey);
    }

    /**
     * The cluster id is left out of the secret on purpose, since mapToModel reads it from the
     * access rows.
     */
    private CredentialEntity attachSecret(CredentialEntity credential, ObJdbcCredentialProperty property, String secretKey) {
        ObJdbcSecret obJdbcSecret = new ObJdbcSecret();
        obJdbcSecret.setClusterName(property.getClusterName());
        obJdbcSecret.setTenantName(property.getTenantName());
        obJdbcSecret.setUsername(property.getUsername());
        obJdbcSecret.setPassword(property.getPassword());
        credential.setSecret(SecretConvertor.toPersistString(obJdbcSecret, secretKey));
        return credential;
    }
}
