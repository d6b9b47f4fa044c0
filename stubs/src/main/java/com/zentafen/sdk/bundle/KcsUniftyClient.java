// Stand-in for the Koal KMS SDK client: it sends each call to the KMS at kmsAddress through the loopback KMS protocol (com.veldevel.ocp.kms.loopback.LoopbackKmsServer); a failed call throws.
package com.zentafen.sdk.bundle;

import com.veldevel.ocp.kms.loopback.LoopbackKmsServer;
import com.zentafen.sdk.kms.ed.cache.DataKey;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

public class KcsUniftyClient {

    private final String kmsAddress;

    KcsUniftyClient(String kmsAddress) {
        this.kmsAddress = kmsAddress;
    }

    /**
     * Key state "enable" for an enabled key; version is ignored.
     */
    public KeyInfo describeKey(String keyId, String version) throws IOException, InterruptedException {
        Map<String, Object> answer = call("describeKey", Map.of("keyId", keyId));
        KeyInfo info = new KeyInfo();
        info.setKeyId(keyId);
        info.setKeyState(LoopbackKmsServer.KEY_STATE_ENABLED.equals(answer.get("keyState")) ? "enable" : "disable");
        return info;
    }

    public DataKey generateDataKey(String keyId, Integer numberOfBytes) throws IOException, InterruptedException {
        Map<String, Object> body = new HashMap<>();
        body.put("keyId", keyId);
        body.put("numberOfBytes", numberOfBytes);
        Map<String, Object> answer = call("generateDataKey", body);
        DataKey dataKey = new DataKey();
        dataKey.setPlainKey(Base64.getDecoder().decode((String) answer.get("plaintext")));
        dataKey.setCipherKey(Base64.getDecoder().decode((String) answer.get("ciphertextBlob")));
        return dataKey;
    }

    public byte[] decryptDataKey(byte[] cipherKey, String keyId) throws IOException, InterruptedException {
        Map<String, Object> answer = call("decrypt",
                Map.of("ciphertextBlob", Base64.getEncoder().encodeToString(cipherKey)));
        return Base64.getDecoder().decode((String) answer.get("plaintext"));
    }

    private Map<String, Object> call(String operation, Map<String, Object> body)
            throws IOException, InterruptedException {
        Map<String, Object> answer = LoopbackKmsServer.call(kmsAddress, operation, body);
        if (answer.get("code") != null) {
            throw new IOException(answer.get("code") + ": " + answer.get("msg"));
        }
        return answer;
    }

    @Data
    public static class KeyInfo {
        private String keyId;
        private String keyState;
    }
}
