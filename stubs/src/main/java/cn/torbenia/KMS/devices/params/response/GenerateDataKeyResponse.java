// Stand-in for the JnTass KMS SDK's generate-data-key response; code is null on success.
package cn.torbenia.KMS.devices.params.response;

import lombok.Data;

@Data
public class GenerateDataKeyResponse {
    private String code;
    private String msg;
    private String ciphertextBlob;
    private String plaintext;
}
