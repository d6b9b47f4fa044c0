/*
 * Enumerates three integration kinds: CODE, SPI and PLUGIN.
 */
package com.veldevel.ocp.service.kms.enums;

public enum KmsIntegrationType {
    CODE,
    SPI,
    PLUGIN,
}
