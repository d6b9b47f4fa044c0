// Stand-in for the JnTass KMS SDK client: it sends each call to the KMS at the init config's host (ip:port) through the loopback KMS protocol (com.veldevel.ocp.kms.loopback.LoopbackKmsServer).
package cn.torbenia.KMS.devices;

import cn.torbenia.KMS.devices.params.response.DecryptResponse;
import cn.torbenia.KMS.devices.params.response.DescribeKeyResponse;
import cn.torbenia.KMS.devices.params.response.GenerateDataKeyResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.kms.loopback.LoopbackKmsServer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK reports a failed call through a non-empty code in the response; a key state "1" means
 * enabled.
 */
public class ALKMSMultiAPIImpl {

    private final String endpoint;

    /**
     * initConfig is JSON with host.ip and host.port.
     */
    public ALKMSMultiAPIImpl(String initConfig) throws IOException {
        JsonNode host = new ObjectMapper().readTree(initConfig).path("host");
        if (!host.hasNonNull("ip")) {
            throw new IllegalArgumentException("init config has no host.ip");
        }
        endpoint = host.get("ip").asText() + (host.hasNonNull("port") ? ":" + host.get("port").asInt() : "");
    }

    public DescribeKeyResponse describeKey(String keyId) throws IOException, InterruptedException {
        Map<String, Object> answer = LoopbackKmsServer.call(endpoint, "describeKey", Map.of("keyId", keyId));
        DescribeKeyResponse response = new DescribeKeyResponse();
        response.setCode((String) answer.get("code"));
        response.setMsg((String) answer.get("msg"));
        if (response.getCode() == null) {
            DescribeKeyResponse.KeyMetadata metadata = new DescribeKeyResponse.KeyMetadata();
            metadata.setKeyState(LoopbackKmsServer.KEY_STATE_ENABLED.equals(answer.get("keyState")) ? "1" : "2");
            metadata.setCreateTime(((Number) answer.get("createTime")).longValue());
            response.setKeyMetadata(metadata);
        }
        return response;
    }

    /**
     * Only keyId and numberOfBytes are used; the other options of the SDK call are ignored.
     */
    public GenerateDataKeyResponse generateDataKey(String keyId, String keySpec, Integer numberOfBytes,
            String encryptionContext, String publicKey, String publicKeyType, String algorithm, String iv,
            boolean exportPlaintext) throws IOException, InterruptedException {
        Map<String, Object> body = new HashMap<>();
        body.put("keyId", keyId);
        body.put("numberOfBytes", numberOfBytes);
        Map<String, Object> answer = LoopbackKmsServer.call(endpoint, "generateDataKey", body);
        GenerateDataKeyResponse response = new GenerateDataKeyResponse();
        response.setCode((String) answer.get("code"));
        response.setMsg((String) answer.get("msg"));
        response.setCiphertextBlob((String) answer.get("ciphertextBlob"));
        response.setPlaintext((String) answer.get("plaintext"));
        return response;
    }

    public DecryptResponse decrypt(String ciphertextBlob, String encryptionContext, String algorithm, String iv)
            throws IOException, InterruptedException {
        Map<String, Object> answer = LoopbackKmsServer.call(endpoint, "decrypt",
                Map.of("ciphertextBlob", ciphertextBlob));
        DecryptResponse response = new DecryptResponse();
        response.setCode((String) answer.get("code"));
        response.setMsg((String) answer.get("msg"));
        response.setPlaintext((String) answer.get("plaintext"));
        return response;
    }
}
