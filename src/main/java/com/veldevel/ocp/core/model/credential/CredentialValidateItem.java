package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One credential checked before an import (or in a batch validation): number is its line in the
 * import file (or its id), exists tells whether a matching credential is stored already.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CredentialValidateItem {

    private Long number;

    private String name;

    private String description;

    private AccessTargetType targetType;

    private ObJdbcSecret obJdbcSecret;

    private SshSecret sshSecret;

    private KeystoreSecret keystoreSecret;

    private boolean valid;

    private Boolean exists;

    private String validationInfo;

    public static CredentialValidateItem fromCredential(Credential credential) {
        return CredentialValidateItem.builder()
                .name(credential.getName())
                .description(credential.getDescription())
                .targetType(credential.getTargetType())
                .obJdbcSecret(credential.getObJdbcSecret())
                .sshSecret(credential.getSshSecret())
                .keystoreSecret(credential.getKeystoreSecret())
                .valid(true)
                .exists(false)
                .build();
    }
}
