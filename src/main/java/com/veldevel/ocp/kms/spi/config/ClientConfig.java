package com.veldevel.ocp.kms.spi.config;

import lombok.Data;

/**
 * The credential a KmsSpiClient works with. Region and keyVersion are "" when not set.
 */
@Data
public class ClientConfig {
    private String endpoint;
    private String accessKeyId;
    private String accessKeySecret;
    private String cmkId;
    private String region;
    private String keyVersion;
}
