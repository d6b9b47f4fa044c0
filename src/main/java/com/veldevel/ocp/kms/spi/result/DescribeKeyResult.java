package com.veldevel.ocp.kms.spi.result;

import lombok.Data;

/**
 * keyMetaInfo may be null when the vendor gives no metadata.
 */
@Data
public class DescribeKeyResult {
    private KeyMetaInfo keyMetaInfo;

    /**
     * createTime is the vendor's creation time in epoch milliseconds.
     */
    @Data
    public static class KeyMetaInfo {
        private String keyId;
        private String keyState;
        private Long createTime;
    }
}
