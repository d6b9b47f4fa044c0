/*
 * Defines the single validate contract for stored credentials and a static lookup that maps each
 * AccessTargetType to its validator class and fetches that class as a bean through BeanUtils, so
 * callers pick a validator by target type alone.
 */
package com.veldevel.ocp.service.credential.validator;

import com.google.common.collect.ImmutableMap;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.util.BeanUtils;

public interface CredentialValidator {

    /**
     * Eight target types are mapped; for any other type, get returns null and getValidator hands a
     * null class to BeanUtils.
     */
    ImmutableMap<AccessTargetType, Class<? extends CredentialValidator>> VALIDATOR_TYPE =
            ImmutableMap.of(AccessTargetType.OB, ObCredentialValidator.class,
                    AccessTargetType.HOST, SshCredentialValidator.class,
                    AccessTargetType.OB_PROXY, OdpCredentialValidator.class,
                    AccessTargetType.AGENT, AgentCredentialValidator.class,
                    AccessTargetType.BINLOG_SERVICE, BinlogServiceCredentialValidator.class,
                    AccessTargetType.KEYSTORE, KeystoreCredentialValidator.class,
                    AccessTargetType.KMS, KmsCredentialValidator.class,
                    AccessTargetType.PROMETHEUS, PrometheusCredentialValidator.class);

    ValidationResult validate(CredentialEntity credential);

    static CredentialValidator getValidator(AccessTargetType resourceType) {
        return BeanUtils.getBean(VALIDATOR_TYPE.get(resourceType));
    }

}
