package com.veldevel.ocp.core.model.kms;

import lombok.Data;

/**
 * The init config of the JnTass KMS SDK, kept as JSON in the property ocp.kms.jntass.init.config.
 * The host's address and access key pair are filled in per credential.
 */
@Data
public class JnTassKmsInitConfig {
    private Host host;

    @Data
    public static class Host {
        private String ip;
        private Integer port;
        private String accessKey;
        private String accessKeySecret;
    }
}
