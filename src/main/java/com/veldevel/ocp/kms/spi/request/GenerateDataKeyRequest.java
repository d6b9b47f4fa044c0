/*
 * The input of KmsSpiClient.generateDataKey: a key id and a requested byte count.
 */
package com.veldevel.ocp.kms.spi.request;

import lombok.Data;

@Data
public class GenerateDataKeyRequest {
    private String keyId;
    private Integer numberOfBytes;
}
