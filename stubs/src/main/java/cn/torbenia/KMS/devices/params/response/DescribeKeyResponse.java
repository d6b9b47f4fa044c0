// Stand-in for the JnTass KMS SDK's describe-key response; code is null on success.
package cn.torbenia.KMS.devices.params.response;

import lombok.Data;

@Data
public class DescribeKeyResponse {
    private String code;
    private String msg;
    private KeyMetadata keyMetadata;

    @Data
    public static class KeyMetadata {
        private String keyState;
        private Long createTime;
    }
}
