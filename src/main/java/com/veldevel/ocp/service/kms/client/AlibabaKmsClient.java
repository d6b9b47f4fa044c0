/*
 * Carries out describe-key, generate-data-key and decrypt against Alibaba KMS through the aliyun
 * SDK 2.0 Client. Each operation validates the KmsSecret into a credential without region and gets
 * an ALIBABA client from the shared KmsSdkClientFactory. It then builds the SDK request, logs it
 * as JSON, calls the client and reads the reply from the response body. SDK failures are logged
 * and returned as an error result with the request id, while validation failures throw before the
 * try. generateDataKeyPreCheck skips validation and lets SDK exceptions reach its caller.
 */
package com.veldevel.ocp.service.kms.client;

import com.aliyun.kms20160120.Client;
import com.aliyun.kms20160120.models.DecryptRequest;
import com.aliyun.kms20160120.models.DecryptResponse;
import com.aliyun.kms20160120.models.DescribeKeyResponse;
import com.aliyun.kms20160120.models.GenerateDataKeyResponse;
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

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * implement KmsClient by aliyun sdk2.0
 */
@Service
@Slf4j
public class AlibabaKmsClient implements KmsClient {

    /**
     * Supplies SDK clients per credential and provider; every method here casts the result to the
     * SDK 2.0 Client, so the factory must return that type for ALIBABA.
     */
    @Resource
    private KmsSdkClientFactory kmsSdkClientFactory;

    @Override
    public DescribeKeyInfo describeKey(DescribeKeyRequest request, KmsSecret kmsSecret) {
        // 1. build sdk credential by kmsSecret
        KmsSdkClientCredential alibabaCredential =
                getAlibabaKmsSdkClientCredential(kmsSecret);
        // 2. get kmsClient
        Client aliKmsclient = (Client) kmsSdkClientFactory.getSdkClient(alibabaCredential, KmsProviderType.ALIBABA);
        // 3. build sdk object DescribeKeyRequest
        com.aliyun.kms20160120.models.DescribeKeyRequest describeKeyRequest =
                new com.aliyun.kms20160120.models.DescribeKeyRequest();
        describeKeyRequest.setKeyId(request.getKeyId());
        // The whole SDK request object is serialized, so every field set on it appears in the log.
        log.info("aliyunKms describeKey request:{}", JsonUtils.toJsonString(describeKeyRequest));
        // 4. init describeKeyInfo
        DescribeKeyInfo describeKeyInfo = new DescribeKeyInfo();
        // Metadata is attached before the call, so an error result still carries a non-null
        // KeyMetaInfo.
        describeKeyInfo.setKeyMetadata(new KeyMetaInfo());
        // 5. request aliyun kms
        try {
            // SDK 2.0 wraps the reply, so fields are read through getBody() below.
            DescribeKeyResponse describeKeyResponse = aliKmsclient.describeKey(describeKeyRequest);
            // 6. build result
            describeKeyInfo.getKeyMetadata().setKeyId(request.getKeyId());
            // A missing body or metadata raises a NullPointerException that the catch turns into
            // an error result, with the key id already set.
            describeKeyInfo.getKeyMetadata().setKeyState(describeKeyResponse.getBody().getKeyMetadata().getKeyState());
            describeKeyInfo.getKeyMetadata()
                    .setCreateTime(describeKeyResponse.getBody().getKeyMetadata().getCreationDate());
            // The cast requires ok to return a DescribeKeyInfo.
            return (DescribeKeyInfo) describeKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("aliyunKms describeKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            return (DescribeKeyInfo) describeKeyInfo.error(ErrorCodes.KMS_CLIENT_DESCRIBE_KEY_SERVICE_ERROR,
                    request.getRequestId());
        }
    }

    @Override
    public GenerateDataKeyInfo generateDataKey(GenerateDataKeyRequest request, KmsSecret kmsSecret) {
        // 1. build sdk credential by kmsSecret
        KmsSdkClientCredential alibabaCredential = getAlibabaKmsSdkClientCredential(kmsSecret);
        // 2. get kmsClient
        Client aliKmsclient = (Client) kmsSdkClientFactory.getSdkClient(alibabaCredential, KmsProviderType.ALIBABA);
        // 3. build sdk object GenerateDataKeyRequest
        com.aliyun.kms20160120.models.GenerateDataKeyRequest generateDataKeyRequest =
                new com.aliyun.kms20160120.models.GenerateDataKeyRequest();
        generateDataKeyRequest.setKeyId(request.getKeyId());
        // The byte count is forwarded unchecked; the service's rejection of a bad value lands in
        // the catch.
        generateDataKeyRequest.setNumberOfBytes(request.getNumberOfBytes());
        log.info("aliyunKms generateDataKey request:{}", JsonUtils.toJsonString(generateDataKeyRequest));
        // 4. init GenerateDataKeyInfo
        GenerateDataKeyInfo generateDataKeyInfo = new GenerateDataKeyInfo();
        // 5. request aliyun kms
        try {
            GenerateDataKeyResponse generateDataKeyResponse = aliKmsclient.generateDataKey(generateDataKeyRequest);
            // 6. build result
            generateDataKeyInfo.setKeyId(request.getKeyId());
            // Ciphertext and plaintext come from the same response body, giving the caller the
            // encrypted data key and its plain form together.
            generateDataKeyInfo.setCiphertextBlob(generateDataKeyResponse.getBody().getCiphertextBlob());
            generateDataKeyInfo.setPlainText(generateDataKeyResponse.getBody().getPlaintext());
            return (GenerateDataKeyInfo) generateDataKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("aliyunKms generateDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            // Only the error code and request id describe the failure in the result; the exception
            // detail is only logged.
            return (GenerateDataKeyInfo) generateDataKeyInfo.error(
                    ErrorCodes.KMS_CLIENT_GENERATE_DATA_KEY_SERVICE_ERROR, request.getRequestId());
        }
    }

    @Override
    public DecryptDataKeyInfo decryptDataKey(DecryptDataKeyRequest request, KmsSecret kmsSecret) {
        // 1. build sdk credential by kmsSecret
        KmsSdkClientCredential alibabaCredential = getAlibabaKmsSdkClientCredential(kmsSecret);
        // 2. get kmsClient
        Client aliKmsclient = (Client) kmsSdkClientFactory.getSdkClient(alibabaCredential, KmsProviderType.ALIBABA);
        // 3. build sdk object DecryptRequest
        DecryptRequest decryptDataKeyRequest = new DecryptRequest();
        // Only the ciphertext goes into the SDK request; the request's key id is used for logging
        // and for echoing into the result.
        decryptDataKeyRequest.setCiphertextBlob(request.getCiphertextBlob());
        log.info("aliyunKms decryptDataKey request:{}", JsonUtils.toJsonString(decryptDataKeyRequest));
        // 4. init DecryptDataKeyInfo
        DecryptDataKeyInfo decryptDataKeyInfo = new DecryptDataKeyInfo();
        // 5. request aliyun kms
        try {
            // The SDK call is the only step inside the try that talks to the service; any
            // exception from it or from reading the body yields the decrypt error code.
            DecryptResponse decryptResponse = aliKmsclient.decrypt(decryptDataKeyRequest);
            // 6. build result
            decryptDataKeyInfo.setKeyId(request.getKeyId());
            // The plaintext is copied from the body as returned, with no decoding here.
            decryptDataKeyInfo.setPlainText(decryptResponse.getBody().getPlaintext());
            return (DecryptDataKeyInfo) decryptDataKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("aliyunKms decryptDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            return (DecryptDataKeyInfo) decryptDataKeyInfo.error(ErrorCodes.KMS_CLIENT_DECRYPT_DATA_KEY_SERVICE_ERROR,
                    request.getRequestId());
        }
    }

    /**
     * Validates before building, so on this path buildCredential never reads fields from a null
     * secret.
     */
    public KmsSdkClientCredential getAlibabaKmsSdkClientCredential(KmsSecret kmsSecret) {
        validate(kmsSecret);
        return buildCredential(kmsSecret);
    }

    /**
     * before cmk config, need fast check whether cmk can be access
     */
    public void generateDataKeyPreCheck(KmsSecret kmsSecret, Integer testNumberOfBytes) throws Exception {
        // 1. build sdk credential by kmsSecret
        KmsSdkClientCredential alibabaCredential = buildCredential(kmsSecret);
        // 2. get kmsClient
        Client aliKmsclient = (Client) kmsSdkClientFactory.getSdkClient(alibabaCredential, KmsProviderType.ALIBABA);
        // 3. build request
        com.aliyun.kms20160120.models.GenerateDataKeyRequest generateDataKeyRequest =
                new com.aliyun.kms20160120.models.GenerateDataKeyRequest();
        // The credential above was built without validate, so empty fields reach the SDK and a
        // null secret throws NullPointerException; the key comes from the secret's cmkId.
        generateDataKeyRequest.setKeyId(kmsSecret.getCmkId());
        // The byte count is chosen by the caller, and the response of the call below is discarded,
        // so only whether it throws matters.
        generateDataKeyRequest.setNumberOfBytes(testNumberOfBytes);
        // 4. check can access
        aliKmsclient.generateDataKey(generateDataKeyRequest);

    }

    /**
     * The null check must run first because the following checks call getters on kmsSecret.
     */
    private void validate(KmsSecret kmsSecret) {
        ExceptionUtils.require(kmsSecret != null, ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR,
                "kmsSecret require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getAccessKeyId()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "accessKeyId require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getAccessKeySecret()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "accessKeySecret require non-null");
        // No region check follows, because buildCredential below never sets a region for this
        // provider.
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getKmsEndpoint()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "kmsEndpoint require non-null");
    }

    /**
     * Copies key id, secret and endpoint only; the credential's region stays unset for ALIBABA
     * clients.
     */
    private KmsSdkClientCredential buildCredential(KmsSecret kmsSecret) {
        KmsSdkClientCredential credential = new KmsSdkClientCredential();
        credential.setAccessKeyId(kmsSecret.getAccessKeyId());
        credential.setAccessKeySecret(kmsSecret.getAccessKeySecret());
        credential.setEndPoint(kmsSecret.getKmsEndpoint());
        return credential;
    }
}
