/*
 * Implements KmsSpiClient by passing each operation to LoopbackKmsServer.call under an operation
 * name with a map body. Fields of the answer map are then copied into the matching result object.
 * init must run first, since it builds the endpoint that every later call uses. Any answer
 * carrying a "code" entry becomes an exception in the shared call helper, so the three operations
 * only see successful answers.
 */
package com.veldevel.ocp.kms.spi.infosec;

import com.veldevel.ocp.kms.loopback.LoopbackKmsServer;
import com.veldevel.ocp.kms.spi.client.KmsSpiClient;
import com.veldevel.ocp.kms.spi.config.ClientConfig;
import com.veldevel.ocp.kms.spi.config.HttpConfig;
import com.veldevel.ocp.kms.spi.request.DecryptDataKeyRequest;
import com.veldevel.ocp.kms.spi.request.DescribeKeyRequest;
import com.veldevel.ocp.kms.spi.request.GenerateDataKeyRequest;
import com.veldevel.ocp.kms.spi.result.DecryptDataKeyResult;
import com.veldevel.ocp.kms.spi.result.DescribeKeyResult;
import com.veldevel.ocp.kms.spi.result.GenerateDataKeyResult;

import java.util.HashMap;
import java.util.Map;

/**
 * A KMS vendor client found through ServiceLoader (registered in this test tree's META-INF/services
 * under the class name KmsProviderType.INFOSEC names); it speaks the loopback KMS protocol.
 */
public class InfosecKmsSpiClient implements KmsSpiClient {

    /**
     * Set only by init; before that it is null and is passed on as null.
     */
    private String endpoint;

    @Override
    public void init(ClientConfig clientConfig, HttpConfig httpConfig) {
        endpoint = httpConfig.getProtocol() + "://" + clientConfig.getEndpoint();
    }

    @Override
    public DescribeKeyResult describeKey(DescribeKeyRequest request) throws Exception {
        // Map.of throws NullPointerException for a null key id.
        Map<String, Object> answer = call("describeKey", Map.of("keyId", request.getKeyId()));
        DescribeKeyResult.KeyMetaInfo meta = new DescribeKeyResult.KeyMetaInfo();
        // The key id is copied from the request, not read from the answer.
        meta.setKeyId(request.getKeyId());
        meta.setKeyState((String) answer.get("keyState"));
        // Reading through Number lets the answer hold either an Integer or a Long; a missing
        // createTime throws NullPointerException.
        meta.setCreateTime(((Number) answer.get("createTime")).longValue());
        DescribeKeyResult result = new DescribeKeyResult();
        result.setKeyMetaInfo(meta);
        return result;
    }

    @Override
    public GenerateDataKeyResult generateDataKey(GenerateDataKeyRequest request) throws Exception {
        // A HashMap, unlike the Map.of used in the other two operations, accepts null values.
        Map<String, Object> body = new HashMap<>();
        body.put("keyId", request.getKeyId());
        body.put("numberOfBytes", request.getNumberOfBytes());
        Map<String, Object> answer = call("generateDataKey", body);
        GenerateDataKeyResult result = new GenerateDataKeyResult();
        result.setKeyId(request.getKeyId());
        result.setPlaintext((String) answer.get("plaintext"));
        result.setCiphertextBlob((String) answer.get("ciphertextBlob"));
        return result;
    }

    @Override
    public DecryptDataKeyResult decryptDataKey(DecryptDataKeyRequest request) throws Exception {
        Map<String, Object> answer = call("decrypt", Map.of("ciphertextBlob", request.getCiphertextBlob()));
        DecryptDataKeyResult result = new DecryptDataKeyResult();
        // Unlike the other two operations, the key id here comes from the answer, since the
        // request carries only the ciphertext.
        result.setKeyId((String) answer.get("keyId"));
        result.setPlaintext((String) answer.get("plaintext"));
        return result;
    }

    private Map<String, Object> call(String operation, Map<String, Object> body) throws Exception {
        Map<String, Object> answer = LoopbackKmsServer.call(endpoint, operation, body);
        // A non-null "code" marks a failed call; code and msg are joined as "code: msg", and a
        // missing msg shows as "null".
        if (answer.get("code") != null) {
            throw new IllegalStateException(answer.get("code") + ": " + answer.get("msg"));
        }
        return answer;
    }
}
