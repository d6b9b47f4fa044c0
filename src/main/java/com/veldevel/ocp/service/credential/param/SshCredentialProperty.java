/*
 * Carries the SSH credential fields of a request: bean validation requires the credential type and
 * username, while the passphrase, target host ids and local private key path are optional.
 */
package com.veldevel.ocp.service.credential.param;

import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.core.constant.credential.SshType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SshCredentialProperty {

    @NotNull
    @Schema(description = "凭证类型，SSH_PASSWORD、SSH_PRIVATE_KEY、LOCAL_PRIVATE_KEY")
    private SshType type;

    @NotNull
    @Schema(description = "密码对应的用户名称")
    private String username;

    /**
     * Holds either a password or private key text, depending on type, and is annotated with
     * MaskField.
     */
    @Schema(description = "SSH对应的私钥或者密码")
    @MaskField
    private String passphrase;

    @Schema(description = "凭证关联的加密目标(目前的需求只有主机id列表)")
    private List<Long> hostIdList;

    @Schema(description = "OCP主机私钥文件路径")
    private String localPrivateKeyPath;

}
