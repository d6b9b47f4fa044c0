package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.common.json.MaskField;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.model.host.Host;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * An SSH login: the user and, in passphrase, the password (type PASSWORD) or the private key text
 * (PRIVATE_KEY, LOCAL_PRIVATE_KEY; the latter read from localPrivateKeyPath on this server). hosts
 * are the hosts the credential is bound to; they are not part of the stored secret.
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
    private String passphrase;

    private String localPrivateKeyPath;

    private List<Host> hosts;
}
