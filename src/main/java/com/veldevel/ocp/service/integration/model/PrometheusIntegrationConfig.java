/*
 * Builds the view of a Prometheus integration from a Credential and its PrometheusSecret. The
 * secret-free form copies identity and connection fields, and the full form adds both passwords on
 * top. The scrape config and task fields are not filled by either factory; callers set them after
 * an operation.
 */
package com.veldevel.ocp.service.integration.model;

import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.PrometheusSecret;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;

import lombok.Data;
import lombok.ToString;

/**
 * A Prometheus integration as shown to callers: its credential's fields, plus what an operation
 * produced (the scrape config to paste, the task it started).
 */
@Data
public class PrometheusIntegrationConfig {

    private Long id;

    private String name;

    private String description;

    private String address;

    private String port;

    private String username;

    /**
     * Left out of toString, as is authPassword, so logging the object does not print them.
     */
    @ToString.Exclude
    private String rawPassword;

    private String authUserName;

    @ToString.Exclude
    private String authPassword;

    private String status;

    /**
     * Scrape config text for the caller to paste.
     */
    private String yamlConfig;

    /**
     * Task the operation started.
     */
    private TaskInstance taskInstance;

    /**
     * With the passwords.
     */
    public static PrometheusIntegrationConfig from(Credential credential) {
        // Reuses safeFrom and then adds the two passwords, so both views always share the same
        // non-secret fields.
        PrometheusIntegrationConfig config = safeFrom(credential);
        PrometheusSecret secret = credential.getPrometheusSecret();
        config.setRawPassword(secret.getRawPassword());
        config.setAuthPassword(secret.getAuthPassword());
        return config;
    }

    /**
     * Without the passwords.
     */
    public static PrometheusIntegrationConfig safeFrom(Credential credential) {
        // Every field except the credential's id, name and description comes from the secret, so a
        // credential without a PrometheusSecret cannot be converted.
        PrometheusSecret secret = credential.getPrometheusSecret();
        PrometheusIntegrationConfig config = new PrometheusIntegrationConfig();
        config.setId(credential.getId());
        config.setName(credential.getName());
        config.setDescription(credential.getDescription());
        config.setAddress(secret.getAddress());
        config.setPort(secret.getPort());
        config.setUsername(secret.getUsername());
        config.setAuthUserName(secret.getAuthUserName());
        config.setStatus(secret.getStatus());
        return config;
    }
}
