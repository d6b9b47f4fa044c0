package com.veldevel.ocp.obsdk.operator.cluster.model;

import java.time.OffsetDateTime;

import lombok.Data;

/**
 * The licence loaded into a cluster.
 */
@Data
public class ObLicense {

    private String licenseId;
    private String licenseCode;
    private String endUser;
    private String licenseType;
    private String productType;
    private OffsetDateTime issuanceDate;
    private OffsetDateTime activationTime;
    private OffsetDateTime expiredTime;
    private Integer nodeNum;
    /**
     * Licensed options as the cluster lists them, comma separated.
     */
    private String options;
}
