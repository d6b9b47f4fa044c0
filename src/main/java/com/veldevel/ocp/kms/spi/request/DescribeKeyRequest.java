/*
 * The key id a KmsSpiClient.describeKey call asks about.
 */
package com.veldevel.ocp.kms.spi.request;

import lombok.Data;

@Data
public class DescribeKeyRequest {
    private String keyId;
}
