/*
 * Adapts the Tencent Cloud KMS SDK to the KmsClient interface. Each operation validates the
 * KmsSecret and turns it into a KmsSdkClientCredential. It then obtains an SDK client from
 * KmsSdkClientFactory for the TENCENT provider, copies request fields into the SDK's own request
 * model, and maps the SDK response back into this program's result model. SDK failures inside each
 * call are logged and returned as an error result tagged with the caller's request id rather than
 * thrown. Data keys leave generateDataKey as Base64 of the SDK ciphertext string, and
 * decryptDataKey expects exactly that wrapping back.
 */
package com.veldevel.ocp.service.kms.client;

import com.veldevel.ocp.common.encode.EncodeUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.KmsProviderType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.kms.factory.KmsSdkClientFactory;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyInfo;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyRequest;
import com.veldevel.ocp.service.kms.model.DescribeKeyInfo;
import com.veldevel.ocp.service.kms.model.DescribeKeyRequest;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyInfo;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyRequest;
import com.veldevel.ocp.service.kms.model.KeyMetaInfo;
import com.veldevel.ocp.service.kms.model.KmsSdkClientCredential;
import com.tencentcloudapi.kms.v20190118.models.DecryptRequest;
import com.tencentcloudapi.kms.v20190118.models.DecryptResponse;

import java.nio.charset.StandardCharsets;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TencentKmsClient implements KmsClient {

    /**
     * Supplies SDK clients; every method here casts the result to the Tencent SDK client type, so
     * the factory must return one for KmsProviderType.TENCENT.
     */
    @Resource
    private KmsSdkClientFactory kmsSdkClientFactory;

    @Override
    public DescribeKeyInfo describeKey(DescribeKeyRequest request, KmsSecret kmsSecret) {

        // Validation and client creation run outside the try block below, so anything they throw
        // reaches the caller instead of becoming an error result.
        KmsSdkClientCredential txCredential = getTencentKmsSdkClientCredential(kmsSecret);

        com.tencentcloudapi.kms.v20190118.KmsClient txKmsClient =
                (com.tencentcloudapi.kms.v20190118.KmsClient) kmsSdkClientFactory
                        .getSdkClient(txCredential, KmsProviderType.TENCENT);

        com.tencentcloudapi.kms.v20190118.models.DescribeKeyRequest describeKeyRequest =
                new com.tencentcloudapi.kms.v20190118.models.DescribeKeyRequest();
        describeKeyRequest.setKeyId(request.getKeyId());
        log.info("tencentKms describeKey request:{}", JsonUtils.toJsonString(describeKeyRequest));

        DescribeKeyInfo describeKeyInfo = new DescribeKeyInfo();
        // The metadata holder is created before the call so that the error result also carries a
        // non-null, empty KeyMetaInfo.
        describeKeyInfo.setKeyMetadata(new KeyMetaInfo());

        try {
            com.tencentcloudapi.kms.v20190118.models.DescribeKeyResponse describeKeyResponse =
                    txKmsClient.DescribeKey(describeKeyRequest);

            // The key id is echoed from the request, not read from the response; only state and
            // creation time come from Tencent.
            describeKeyInfo.getKeyMetadata().setKeyId(request.getKeyId());
            describeKeyInfo.getKeyMetadata().setKeyState(describeKeyResponse.getKeyMetadata().getKeyState());
            // Creation time arrives as a number and is stored as its String.valueOf text.
            describeKeyInfo.getKeyMetadata().setCreateTime(String.valueOf(
                    describeKeyResponse.getKeyMetadata().getCreateTime()));
            return describeKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            // The exception is passed as the last argument with no placeholder, so SLF4J logs its
            // stack trace as well as the message.
            log.error("tencentKms describeKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            return describeKeyInfo.error(ErrorCodes.KMS_CLIENT_DESCRIBE_KEY_SERVICE_ERROR, request.getRequestId());
        }
    }

    @Override
    public GenerateDataKeyInfo generateDataKey(GenerateDataKeyRequest request, KmsSecret kmsSecret) {

        KmsSdkClientCredential txCredential = getTencentKmsSdkClientCredential(kmsSecret);

        com.tencentcloudapi.kms.v20190118.KmsClient txKmsClient =
                (com.tencentcloudapi.kms.v20190118.KmsClient) kmsSdkClientFactory
                        .getSdkClient(txCredential, KmsProviderType.TENCENT);

        com.tencentcloudapi.kms.v20190118.models.GenerateDataKeyRequest
                generateDataKeyRequest = new com.tencentcloudapi.kms.v20190118.models.GenerateDataKeyRequest();
        generateDataKeyRequest.setKeyId(request.getKeyId());
        // The caller's Integer byte count is unboxed and widened to the Long the SDK field takes.
        generateDataKeyRequest.setNumberOfBytes((long) request.getNumberOfBytes());
        log.info("tencentKms generateDataKey request:{}", JsonUtils.toJsonString(generateDataKeyRequest));

        GenerateDataKeyInfo generateDataKeyInfo = new GenerateDataKeyInfo();

        try {
            com.tencentcloudapi.kms.v20190118.models.GenerateDataKeyResponse generateDataKeyResponse =
                    txKmsClient.GenerateDataKey(generateDataKeyRequest);

            generateDataKeyInfo.setKeyId(request.getKeyId());
            // The SDK ciphertext string is turned into UTF-8 bytes and Base64-encoded, so "abc" is
            // stored as "YWJj"; decryptDataKey undoes exactly these two steps, so the two must
            // change together.
            String originalCiphertextBlob = generateDataKeyResponse.getCiphertextBlob();
            String encodedCiphertextBlob =
                    EncodeUtils.base64EncodeToString(originalCiphertextBlob.getBytes(StandardCharsets.UTF_8));
            generateDataKeyInfo.setCiphertextBlob(encodedCiphertextBlob);
            // Plaintext is passed through as the SDK returns it, without the Base64 wrapping
            // applied to the ciphertext.
            generateDataKeyInfo.setPlainText(generateDataKeyResponse.getPlaintext());
            return generateDataKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("tencentKms generateDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            return generateDataKeyInfo.error(ErrorCodes.KMS_CLIENT_GENERATE_DATA_KEY_SERVICE_ERROR,
                    request.getRequestId());
        }
    }

    @Override
    public DecryptDataKeyInfo decryptDataKey(DecryptDataKeyRequest request, KmsSecret kmsSecret) {

        KmsSdkClientCredential txCredential = getTencentKmsSdkClientCredential(kmsSecret);

        com.tencentcloudapi.kms.v20190118.KmsClient txKmsClient =
                (com.tencentcloudapi.kms.v20190118.KmsClient) kmsSdkClientFactory
                        .getSdkClient(txCredential, KmsProviderType.TENCENT);

        DecryptRequest decryptDataKeyRequest = new DecryptRequest();

        // Reverses generateDataKey's wrapping: Base64-decode, then read the bytes back as UTF-8,
        // so "YWJj" yields "abc" for the SDK.
        String encodedCiphertextBlob = request.getCiphertextBlob();
        byte[] bytes = EncodeUtils.base64DecodeFromString(encodedCiphertextBlob);
        // A null decode result is checked here, before the try block, so a failure of this check
        // is not converted into an error result.
        ExceptionUtils.require(bytes != null, ErrorCodes.KMS_CLIENT_DECRYPT_DATA_KEY_SERVICE_ERROR,
                "TencentKmsClient deserialize CiphertextBlob failed");
        String decodedCiphertextBlob = new String(bytes, StandardCharsets.UTF_8);
        decryptDataKeyRequest.setCiphertextBlob(decodedCiphertextBlob);
        log.info("tencentKms decryptDataKey request:{}", JsonUtils.toJsonString(decryptDataKeyRequest));

        DecryptDataKeyInfo decryptDataKeyInfo = new DecryptDataKeyInfo();
        try {
            DecryptResponse decryptDataKeyResponse = txKmsClient.Decrypt(decryptDataKeyRequest);
            // Only plaintext comes from the response; the key id is copied from the request, since
            // the Decrypt request is sent with the ciphertext alone.
            decryptDataKeyInfo.setKeyId(request.getKeyId());
            decryptDataKeyInfo.setPlainText(decryptDataKeyResponse.getPlaintext());
            return decryptDataKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("tencentKms decryptDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            return decryptDataKeyInfo.error(ErrorCodes.KMS_CLIENT_DECRYPT_DATA_KEY_SERVICE_ERROR,
                    request.getRequestId());
        }
    }

    /**
     * Runs validate before buildCredential, which itself has no null or empty checks.
     */
    public KmsSdkClientCredential getTencentKmsSdkClientCredential(KmsSecret kmsSecret) {
        // validate
        validate(kmsSecret);

        return buildCredential(kmsSecret);
    }

    /**
     * Makes one real GenerateDataKey call against the secret's CMK id to test connectivity and
     * permission. The credential is built directly from the secret, the response is discarded, and
     * any SDK exception propagates to the caller.
     */
    public void generateDataKeyPreCheck(KmsSecret kmsSecret, Integer numberOfBytes) throws Exception {
        // build client, and check connectivity
        com.tencentcloudapi.kms.v20190118.KmsClient txKmsClient =
                (com.tencentcloudapi.kms.v20190118.KmsClient) kmsSdkClientFactory
                        .getSdkClient(buildCredential(kmsSecret), KmsProviderType.TENCENT);

        com.tencentcloudapi.kms.v20190118.models.GenerateDataKeyRequest generateDataKeyRequest =
                new com.tencentcloudapi.kms.v20190118.models.GenerateDataKeyRequest();
        generateDataKeyRequest.setKeyId(kmsSecret.getCmkId());
        generateDataKeyRequest.setNumberOfBytes((long) numberOfBytes);

        // test generateDataKey permissions
        txKmsClient.GenerateDataKey(generateDataKeyRequest);
    }

    /**
     * Requires a non-null secret and a non-empty access key id, access key secret, endpoint and
     * region, each reported with KMS_VALIDATE_KMS_CMK_INFO_ERROR. The null check on the secret
     * comes first because the later checks dereference it.
     */
    private void validate(KmsSecret kmsSecret) {
        ExceptionUtils.require(kmsSecret != null, ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR,
                "KmsSecret require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getAccessKeyId()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR,
                "accessKeyId require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getAccessKeySecret()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR,
                "accessKeySecret require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getKmsEndpoint()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR,
                "kmsEndpoint require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getRegion()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR,
                "region require non-null");
    }

    /**
     * Copies only the four connection fields; the CMK id is not carried in the credential and is
     * set on each SDK request instead.
     */
    private KmsSdkClientCredential buildCredential(KmsSecret kmsSecret) {
        KmsSdkClientCredential credential = new KmsSdkClientCredential();
        credential.setAccessKeyId(kmsSecret.getAccessKeyId());
        credential.setAccessKeySecret(kmsSecret.getAccessKeySecret());
        credential.setEndPoint(kmsSecret.getKmsEndpoint());
        credential.setRegion(kmsSecret.getRegion());

        return credential;
    }
}
