/*
 * Request body for changing a stored credential: the target type plus at most one property block
 * per supported target type, each block optional at this level. toValidateParam turns it into a
 * ValidateCredentialParam so the same settings can be checked before saving.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class ModifyCredentialParam {

    @Schema(description = "凭证ID")
    private Long credentialId;
    /**
     * Only enforced where bean validation runs on this object; toValidateParam copies the value as
     * is, so a null passes straight through.
     */
    @NotNull
    @Schema(description = "加密目标类型")
    private AccessTargetType targetType;
    /**
     * The initializer applies through the no-args constructor, so a request that omits the flag
     * gets true; the all-args constructor takes whatever value is passed.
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
    @Schema(description = "Oracle租户 Keystore 凭据")
    private KeystoreCredentialProperty keystoreCredentialProperty;
    @Schema(description = "SLS的凭证信息")
    private SlsCredentialProperty slsCredentialProperty;
    @Schema(description = "ES的凭证信息")
    private EsCredentialProperty esCredentialProperty;
    @Schema(description = "KMS的凭证信息")
    private KmsCredentialProperty kmsCredentialProperty;
    @Schema(description = "Prometheus的认证信息")
    private PrometheusCredentialProperty prometheusCredentialProperty;
    @Schema(description = "对象存储(S3)的认证信息")
    private ObjectStorageCredentialProperty objectStorageCredentialProperty;

    /**
     * Carries only the target type and the JDBC, SSH, keystore, KMS, Prometheus and object-storage
     * blocks; ID, name, description and the validate flag stay here. A null SSH block serializes
     * to JSON null and comes back as null.
     */
    public ValidateCredentialParam toValidateParam() {
        ValidateCredentialParam validateCredentialParam = new ValidateCredentialParam();
        validateCredentialParam.setTargetType(targetType);
        validateCredentialParam.setObJdbcCredentialProperty(obJdbcCredentialProperty);
        // copy the ssh property through JSON so the validate param gets its own instance
        validateCredentialParam.setSshCredentialProperty(
                JsonUtils.fromJson(JsonUtils.unsafeToJson(sshCredentialProperty), SshCredentialProperty.class));
        validateCredentialParam.setKeystoreCredentialProperty(keystoreCredentialProperty);
        validateCredentialParam.setKmsCredentialProperty(kmsCredentialProperty);
        validateCredentialParam.setPrometheusCredentialProperty(prometheusCredentialProperty);
        validateCredentialParam.setObjectStorageCredentialProperty(objectStorageCredentialProperty);
        return validateCredentialParam;
    }
}
