package com.veldevel.ocp.kms.spi.config;

import lombok.Data;

/**
 * How a KmsSpiClient reaches its endpoint: protocol "http" or "https"; tlsConfig is null for http.
 */
@Data
public class HttpConfig {
    private String protocol;
    private TlsConfig tlsConfig;
}
