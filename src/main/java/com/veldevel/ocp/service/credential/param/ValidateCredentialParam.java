/*
 * Describes a credential-validation request in which targetType selects which of the per-kind
 * credential properties must be present, and validate checks that pairing. The batch SSH property
 * takes precedence over targetType, so a batch request must also declare HOST and is then checked
 * by the batch property's own validate. Each failed check goes through require, which reports the
 * missing field's name with the common illegal-argument error code.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ValidateCredentialParam {

    @NotNull
    @Schema(description = "加密目标类型")
    private AccessTargetType targetType;

    @Schema(description = "Jdbc类型的凭证信息")
    private ObJdbcCredentialProperty obJdbcCredentialProperty;

    @Schema(description = "Ssh类型的凭证信息")
    private SshCredentialProperty sshCredentialProperty;

    @Schema(description = "Agent的Http认证信息")
    private AgentCredentialProperty agentCredentialProperty;

    @Schema(description = "批量创建主机时，验证是否连接成功")
    private BatchSshValidateProperty batchSshValidateProperty;

    @Schema(description = "Oracle租户 Keystore 凭据")
    private KeystoreCredentialProperty keystoreCredentialProperty;

    @Schema(description = "SLS的认证信息")
    private SlsCredentialProperty slsCredentialProperty;

    @Schema(description = "ES的认证信息")
    private EsCredentialProperty esCredentialProperty;

    @Schema(description = "KMS的认证信息")
    private KmsCredentialProperty kmsCredentialProperty;

    @Schema(description = "Prometheus的认证信息")
    private PrometheusCredentialProperty prometheusCredentialProperty;

    @Schema(description = "对象存储(S3)的认证信息")
    private ObjectStorageCredentialProperty objectStorageCredentialProperty;

    /**
     * The branches are tried in order and only the first match runs, so a targetType without a
     * branch below passes without any property check.
     */
    public void validate() {
        if (Objects.nonNull(batchSshValidateProperty)) {
            // For example, a batch property sent with targetType OB fails here naming targetType,
            // before the batch content is examined.
            require(targetType == AccessTargetType.HOST, "targetType");
            batchSshValidateProperty.validate();
        } else if (targetType == AccessTargetType.HOST) {
            require(sshCredentialProperty != null, "sshCredentialProperty");
        } else if (targetType == AccessTargetType.OB || targetType == AccessTargetType.OB_PROXY) {
            require(obJdbcCredentialProperty != null, "obJdbcCredentialProperty");
        } else if (targetType == AccessTargetType.AGENT) {
            require(agentCredentialProperty != null, "agentCredentialProperty");
        } else if (targetType == AccessTargetType.KEYSTORE) {
            require(keystoreCredentialProperty != null, "keystoreCredentialProperty");
        } else if (targetType == AccessTargetType.KMS) {
            require(kmsCredentialProperty != null, "kmsCredentialProperty");
        } else if (targetType == AccessTargetType.PROMETHEUS) {
            require(prometheusCredentialProperty != null, "prometheusCredentialProperty");
        } else if (targetType == AccessTargetType.OBJECT_STORAGE) {
            require(objectStorageCredentialProperty != null, "objectStorageCredentialProperty");
        }
    }

    /**
     * Takes a field name so that each branch of validate reports exactly which parameter was
     * missing or inconsistent.
     */
    public void require(boolean valid, String paramName) {
        ExceptionUtils.require(valid, ErrorCodes.COMMON_ILLEGAL_ARGUMENT, paramName);
    }
}
