package com.veldevel.ocp.core.constant.ob.tenant;

import lombok.Getter;

/**
 * KMS vendor a tenant's encryption keys come from. The value is the provider key, matched
 * case-insensitively. The SPI class name is the fully qualified name of the vendor's KmsSpiClient
 * implementation; it is null for vendors served by built-in clients, and for NONE.
 */
@Getter
public enum KmsProviderType {
    ALIBABA("ALIBABA", null),
    ALIBABA_APSARA("ALIBABA_APSARA", null),
    TENCENT("TENCENT", null),
    KOAL("KOAL", null),
    JNTASS("JNTASS", null),
    SANSEC("SANSEC", null),
    UNION("UNION", null),
    INFOSEC("INFOSEC", "com.veldevel.ocp.kms.spi.infosec.InfosecKmsSpiClient"),
    JNUNION("JNUNION", "com.veldevel.ocp.kms.spi.jnunion.JnUnionKmsSpiClient"),
    NONE("NONE", null),
    ;

    private final String value;
    private final String spiClassName;

    KmsProviderType(String value, String spiClassName) {
        this.value = value;
        this.spiClassName = spiClassName;
    }
}
