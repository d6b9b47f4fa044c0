/*
 * Request body for creating a credential, holding a target type, a name, a description, a
 * validation flag and one property object per supported target kind. validate() checks that the
 * property object matching targetType is present, plus a few kind-specific fields, and passes each
 * failing field name to require(). toValidateParam() moves the target type and all property
 * objects into a ValidateCredentialParam, leaving the name, description and flag behind.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CreateCredentialParam {

    /**
     * Chooses the branch taken in validate(). Because the checks use ==, a null value or any type
     * other than the eight named ones falls through to the JDBC rule.
     */
    @NotNull
    @Schema(description = "加密目标类型")
    private AccessTargetType targetType;

    /**
     * The initializer applies when the no-args constructor is used, so a request that omits this
     * field gets true; the all-args constructor sets it from its argument instead.
     */
    @Schema(description = "是否需要验证，默认是true")
    private boolean validate = true;

    @Schema(description = "凭证名称")
    private String name;

    @Schema(description = "凭证描述")
    private String description;

    @Schema(description = "Jdbc类型的凭证信息")
    private ObJdbcCredentialProperty obJdbcCredentialProperty;

    @Schema(description = "Ssh类型的凭证信息")
    private SshCredentialProperty sshCredentialProperty;

    @Schema(description = "agent的http认证凭证信息")
    private AgentCredentialProperty agentCredentialProperty;

    @Schema(description = "Oracle租户 Keystore 凭据")
    private KeystoreCredentialProperty keystoreCredentialProperty;

    @Schema(description = "SLS的凭证信息")
    private SlsCredentialProperty slsCredentialProperty;

    @Schema(description = "ES的凭证信息")
    private EsCredentialProperty esCredentialProperty;

    @Schema(description = "KMS的凭证信息")
    private KmsCredentialProperty kmsCredentialProperty;

    @Schema(description = "Prometheus的凭证信息")
    private PrometheusCredentialProperty prometheusCredentialProperty;

    @Schema(description = "对象存储(S3)的凭证信息")
    private ObjectStorageCredentialProperty objectStorageCredentialProperty;

    /**
     * Only the property for the chosen target type is checked; the other property fields may be
     * set or null without changing the outcome.
     */
    public void validate() {
        if (targetType == AccessTargetType.HOST) {
            require(StringUtils.isNotBlank(name), "name");
            require(sshCredentialProperty != null, "sshCredentialProperty");
        } else if (targetType == AccessTargetType.AGENT) {
            require(agentCredentialProperty != null, "agentCredentialProperty");
            // hostId must be non-null and strictly positive, so a value of 0 or -1 fails with
            // "hostId" as the reported parameter.
            require(agentCredentialProperty.getHostId() != null && agentCredentialProperty.getHostId() > 0,
                    "hostId");
        } else if (targetType == AccessTargetType.KEYSTORE) {
            require(keystoreCredentialProperty != null, "keystoreCredentialProperty");
        } else if (targetType == AccessTargetType.SLS) {
            require(slsCredentialProperty != null, "slsCredentialProperty");
        } else if (targetType == AccessTargetType.ES) {
            require(esCredentialProperty != null, "esCredentialProperty");
        } else if (targetType == AccessTargetType.KMS) {
            require(kmsCredentialProperty != null, "kmsCredentialProperty");
        } else if (targetType == AccessTargetType.PROMETHEUS) {
            require(prometheusCredentialProperty != null, "prometheusCredentialProperty");
        } else if (targetType == AccessTargetType.OBJECT_STORAGE) {
            require(objectStorageCredentialProperty != null, "objectStorageCredentialProperty");
        } else {
            // Reached for any remaining target type. For example, a call with targetType null
            // lands here and needs obJdbcCredentialProperty with a clusterId above zero.
            require(obJdbcCredentialProperty != null, "obJdbcCredentialProperty");
            require(obJdbcCredentialProperty.getClusterId() != null && obJdbcCredentialProperty.getClusterId() > 0,
                    "clusterId");
        }
    }

    /**
     * All nine property fields are copied whatever the targetType, so the receiver gets every
     * property the request carried.
     */
    public ValidateCredentialParam toValidateParam() {
        ValidateCredentialParam validateCredentialParam = new ValidateCredentialParam();
        validateCredentialParam.setTargetType(targetType);
        validateCredentialParam.setObJdbcCredentialProperty(obJdbcCredentialProperty);
        validateCredentialParam.setSshCredentialProperty(sshCredentialProperty);
        validateCredentialParam.setAgentCredentialProperty(agentCredentialProperty);
        validateCredentialParam.setKeystoreCredentialProperty(keystoreCredentialProperty);
        validateCredentialParam.setSlsCredentialProperty(slsCredentialProperty);
        validateCredentialParam.setEsCredentialProperty(esCredentialProperty);
        validateCredentialParam.setKmsCredentialProperty(kmsCredentialProperty);
        validateCredentialParam.setPrometheusCredentialProperty(prometheusCredentialProperty);
        validateCredentialParam.setObjectStorageCredentialProperty(objectStorageCredentialProperty);
        return validateCredentialParam;
    }

    /**
     * Wraps ExceptionUtils.require with the common illegal-argument error code and passes
     * paramName along with it.
     */
    public void require(boolean valid, String paramName) {
        ExceptionUtils.require(valid, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, paramName);
    }
}
