// Stand-in for the JnTass KMS SDK's decrypt response; code is null on success.
package cn.torbenia.KMS.devices.params.response;

import lombok.Data;

@Data
public class DecryptResponse {
    private String code;
    private String msg;
    private String plaintext;
}
