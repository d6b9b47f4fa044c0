package com.veldevel.ocp.kms.spi.config;

import lombok.Data;

/**
 * caCertPath is a PEM file of the CA to trust; null means the JVM's default trust store.
 */
@Data
public class TlsConfig {
    private boolean enabled;
    private String caCertPath;
    private boolean verifyServerCert;
}
