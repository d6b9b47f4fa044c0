/*
 * Carries out describe-key, generate-data-key and decrypt against Alibaba Apsara KMS through the
 * aliyun SDK 1.0 DefaultAcsClient. Each operation validates the KmsSecret and turns it into a
 * credential. It then asks the shared KmsSdkClientFactory for an ALIBABA_APSARA client, copies the
 * request into the matching SDK request and calls getAcsResponse. Failures of that call are logged
 * and returned as an error result tagged with the request id. Validation failures happen before
 * the try and so do not become error results. generateDataKeyPreCheck skips validation and lets
 * any SDK exception reach its caller.
 */
package com.veldevel.ocp.service.kms.client;

import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.kms.model.v20160120.DecryptRequest;
import com.aliyuncs.kms.model.v20160120.DecryptResponse;
import com.aliyuncs.kms.model.v20160120.DescribeKeyResponse;
import com.aliyuncs.kms.model.v20160120.GenerateDataKeyResponse;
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
 * AlibabaApsaraKmsClient implements KmsClient
 * use aliyun sdk 1.0 request kms service
 */
@Slf4j
@Service
public class AlibabaApsaraKmsClient implements KmsClient {

    /**
     * Supplies the SDK client for a credential and provider; every method here casts its result to
     * DefaultAcsClient, so the factory must return that type for ALIBABA_APSARA.
     */
    @Resource
    private KmsSdkClientFactory kmsSdkClientFactory;

    @Override
    public DescribeKeyInfo describeKey(DescribeKeyRequest request, KmsSecret kmsSecret) {
        // Runs outside the try, so a null secret or empty field fails through
        // ExceptionUtils.require rather than becoming an error result.
        KmsSdkClientCredential credential = getApsaraKmsSdkClientCredential(kmsSecret);
        // The cast also sits outside the try; a factory result of another type would throw
        // ClassCastException to the caller.
        DefaultAcsClient apsaraKmsClient = (DefaultAcsClient) kmsSdkClientFactory.getSdkClient(credential,
                KmsProviderType.ALIBABA_APSARA);
        // build describeKeyRequest
        com.aliyuncs.kms.model.v20160120.DescribeKeyRequest describeKeyRequest =
                new com.aliyuncs.kms.model.v20160120.DescribeKeyRequest();
        describeKeyRequest.setKeyId(request.getKeyId());
        // request
        log.info("alibabaApsaraKms describeKey request, keyId:{}", request.getKeyId());
        // build return
        DescribeKeyInfo describeKeyInfo = new DescribeKeyInfo();
        // Metadata is attached before the call, so even an error result carries a non-null
        // KeyMetaInfo.
        describeKeyInfo.setKeyMetadata(new KeyMetaInfo());
        try {
            DescribeKeyResponse describeKeyResponse = apsaraKmsClient.getAcsResponse(describeKeyRequest);
            // The key id is echoed from the request, not read from the response.
            describeKeyInfo.getKeyMetadata().setKeyId(request.getKeyId());
            // If the response has no metadata, the resulting NullPointerException is caught below
            // and turned into an error result; by then the key id is already set.
            describeKeyInfo.getKeyMetadata().setKeyState(describeKeyResponse.getKeyMetadata().getKeyState());
            describeKeyInfo.getKeyMetadata().setCreateTime(describeKeyResponse.getKeyMetadata().getCreationDate());
            // ok stamps success and the request id; the cast requires ok to hand back a
            // DescribeKeyInfo.
            return (DescribeKeyInfo) describeKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("alibabaApsaraKms describeKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            // The service error code replaces any exception detail in the result; the detail is
            // only in the log.
            return (DescribeKeyInfo) describeKeyInfo.error(ErrorCodes.KMS_CLIENT_DESCRIBE_KEY_SERVICE_ERROR,
                    request.getRequestId());
        }
    }

    @Override
    public GenerateDataKeyInfo generateDataKey(GenerateDataKeyRequest request, KmsSecret kmsSecret) {
        KmsSdkClientCredential credential = getApsaraKmsSdkClientCredential(kmsSecret);
        DefaultAcsClient apsaraKmsClient = (DefaultAcsClient) kmsSdkClientFactory.getSdkClient(credential,
                KmsProviderType.ALIBABA_APSARA);
        // build generateDataKeyRequest
        com.aliyuncs.kms.model.v20160120.GenerateDataKeyRequest generateDataKeyRequest =
                new com.aliyuncs.kms.model.v20160120.GenerateDataKeyRequest();
        generateDataKeyRequest.setKeyId(request.getKeyId());
        // The byte count is forwarded unchecked; any range rule is left to the service, whose
        // rejection lands in the catch below.
        generateDataKeyRequest.setNumberOfBytes(request.getNumberOfBytes());
        // request
        log.info("alibabaApsaraKms generateDataKey request, keyId:{}", request.getKeyId());
        // build return
        GenerateDataKeyInfo generateDataKeyInfo = new GenerateDataKeyInfo();
        try {
            GenerateDataKeyResponse generateDataKeyResponse = apsaraKmsClient.getAcsResponse(generateDataKeyRequest);
            generateDataKeyInfo.setKeyId(request.getKeyId());
            // Ciphertext and plaintext both come from the same response, so a caller gets the
            // encrypted data key and its plain form together.
            generateDataKeyInfo.setCiphertextBlob(generateDataKeyResponse.getCiphertextBlob());
            generateDataKeyInfo.setPlainText(generateDataKeyResponse.getPlaintext());
            return (GenerateDataKeyInfo) generateDataKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("alibabaApsaraKms generateDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            // On failure neither key field is set unless the exception came after the keyId
            // assignment.
            return (GenerateDataKeyInfo) generateDataKeyInfo.error(
                    ErrorCodes.KMS_CLIENT_GENERATE_DATA_KEY_SERVICE_ERROR, request.getRequestId());
        }
    }

    @Override
    public DecryptDataKeyInfo decryptDataKey(DecryptDataKeyRequest request, KmsSecret kmsSecret) {
        KmsSdkClientCredential credential = getApsaraKmsSdkClientCredential(kmsSecret);
        DefaultAcsClient apsaraKmsClient = (DefaultAcsClient) kmsSdkClientFactory.getSdkClient(credential,
                KmsProviderType.ALIBABA_APSARA);
        // build decryptDataKeyRequest
        DecryptRequest decryptRequest = new DecryptRequest();
        // Only the ciphertext is sent; the request's key id is used just for logging and for
        // echoing into the result.
        decryptRequest.setCiphertextBlob(request.getCiphertextBlob());
        // request
        log.info("alibabaApsaraKms decryptDataKey request, keyId:{}", request.getKeyId());
        // build return
        DecryptDataKeyInfo decryptDataKeyInfo = new DecryptDataKeyInfo();
        try {
            DecryptResponse decryptResponse = apsaraKmsClient.getAcsResponse(decryptRequest);
            decryptDataKeyInfo.setKeyId(request.getKeyId());
            // The plaintext is copied as the SDK returns it, with no decoding here.
            decryptDataKeyInfo.setPlainText(decryptResponse.getPlaintext());
            return (DecryptDataKeyInfo) decryptDataKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("alibabaApsaraKms decryptDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
            return (DecryptDataKeyInfo) decryptDataKeyInfo.error(ErrorCodes.KMS_CLIENT_DECRYPT_DATA_KEY_SERVICE_ERROR,
                    request.getRequestId());
        }
    }

    /**
     * before cmk config, need fast check whether cmk can be access
     */
    public void generateDataKeyPreCheck(KmsSecret kmsSecret, Integer testNumberOfBytes) throws Exception {
        // Builds the credential without validate, so none of the non-empty checks run, and a null
        // kmsSecret fails with a NullPointerException inside buildCredential.
        DefaultAcsClient apsaraKmsClient = (DefaultAcsClient) kmsSdkClientFactory.getSdkClient(
                buildCredential(kmsSecret), KmsProviderType.ALIBABA_APSARA);
        // build request
        com.aliyuncs.kms.model.v20160120.GenerateDataKeyRequest generateDataKeyRequest =
                new com.aliyuncs.kms.model.v20160120.GenerateDataKeyRequest();
        // The key comes from the secret's cmkId rather than from a request key id.
        generateDataKeyRequest.setKeyId(kmsSecret.getCmkId());
        // The number of bytes for this probe is chosen by the caller.
        generateDataKeyRequest.setNumberOfBytes(testNumberOfBytes);
        // request
        apsaraKmsClient.getAcsResponse(generateDataKeyRequest);
    }

    /**
     * Validation runs before any field is read, so buildCredential never sees a null secret from
     * this path.
     */
    public KmsSdkClientCredential getApsaraKmsSdkClientCredential(KmsSecret kmsSecret) {
        validate(kmsSecret);
        return buildCredential(kmsSecret);
    }

    /**
     * Copies key id, secret, endpoint and region with no checks; the region is set here, unlike in
     * AlibabaKmsClient's buildCredential.
     */
    private KmsSdkClientCredential buildCredential(KmsSecret kmsSecret) {
        KmsSdkClientCredential credential = new KmsSdkClientCredential();
        credential.setAccessKeyId(kmsSecret.getAccessKeyId());
        credential.setAccessKeySecret(kmsSecret.getAccessKeySecret());
        credential.setEndPoint(kmsSecret.getKmsEndpoint());
        credential.setRegion(kmsSecret.getRegion());
        return credential;
    }

    private void validate(KmsSecret kmsSecret) {
        // The null check comes first because every later check calls a getter on kmsSecret.
        ExceptionUtils.require(kmsSecret != null, ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR,
                "kmsSecret require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getAccessKeyId()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "accessKeyId require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getAccessKeySecret()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "accessKeySecret require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getKmsEndpoint()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "kmsEndpoint require non-null");
        // Region is required only for this provider; AlibabaKmsClient's validate stops at the
        // endpoint.
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getRegion()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "region require non-null for ALIBABA_APSARA");
    }
}
