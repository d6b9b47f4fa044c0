package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.core.constant.credential.SshType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An SSH login: the user and either a password or a private key. With type PRIVATE_KEY the key
 * text is carried in passphrase.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SshSecret {

    private String username;

    private SshType type;

    @ToString.Exclude
    @MaskField
    private String password;

    @ToString.Exclude
    @MaskField
    private String passphrase;
}
