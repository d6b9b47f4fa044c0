/*
 * Defines the conversions each credential kind provides, plus a registry that picks the Spring
 * bean for an AccessTargetType. mapToModel decodes a stored entity's secret with the secret key.
 * The three mapToEntity overloads build entities for create, modify and validate requests.
 * Implementations look each other up through of() to delegate.
 */
package com.veldevel.ocp.service.credential.mapper;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

public interface CredentialMapper {

    Credential mapToModel(CredentialEntity entity, String secretKey);

    CredentialEntity mapToEntity(CreateCredentialParam param, String secretKey);

    CredentialEntity mapToEntity(ModifyCredentialParam param, String secretKey);

    CredentialEntity mapToEntity(ValidateCredentialParam param, String secretKey);


    /**
     * Each supported target type maps to its implementation class; a type with no entry yields a
     * null class.
     */
    ImmutableMap<AccessTargetType, Class<? extends CredentialMapper>> MAPPER_TYPE = ImmutableMap
            .<AccessTargetType, Class<? extends CredentialMapper>>builder()
            .put(AccessTargetType.OB, ObCredentialMapper.class)
            .put(AccessTargetType.HOST, SshCredentialMapper.class)
            .put(AccessTargetType.OB_PROXY, OdpCredentialMapper.class)
            .put(AccessTargetType.AGENT, AgentCredentialMapper.class)
            .put(AccessTargetType.BINLOG_SERVICE, BinlogServiceCredentialMapper.class)
            .put(AccessTargetType.KEYSTORE, KeystoreCredentialMapper.class)
            .put(AccessTargetType.SLS, SlsCredentialMapper.class)
            .put(AccessTargetType.ES, EsCredentialMapper.class)
            .put(AccessTargetType.KMS, KmsCredentialMapper.class)
            .put(AccessTargetType.PROMETHEUS, PrometheusCredentialMapper.class)
            .put(AccessTargetType.OBJECT_STORAGE, ObjectStorageCredentialMapper.class)
            .build();

    /**
     * The mapper is resolved from the bean container by class, so each implementation must be
     * registered as a bean; an unmapped type passes null to getBean.
     */
    static CredentialMapper of(AccessTargetType resourceType) {
        return BeanUtils.getBean(MAPPER_TYPE.get(resourceType));
    }
}
