package com.veldevel.ocp.core.model.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;

import lombok.Data;

/**
 * A stored credential with its secret decrypted. Only the secret of its target type is set.
 */
@Data
public class Credential {

    private Long id;

    private String name;

    private String description;

    /**
     * The user the credential belongs to; credentials are not stored per user, so it stays null.
     */
    private Long userId;

    private AccessTargetType targetType;

    private ObJdbcSecret obJdbcSecret;

    private SshSecret sshSecret;

    private AgentSecret agentSecret;

    private KeystoreSecret keystoreSecret;

    private SlsSecret slsSecret;

    private EsSecret esSecret;

    private KmsSecret kmsSecret;

    private PrometheusSecret prometheusSecret;

    private ObjectStorageSecret objectStorageSecret;
}
