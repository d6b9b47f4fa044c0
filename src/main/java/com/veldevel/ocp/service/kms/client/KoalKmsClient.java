/*
 * Adapts a KOAL KMS SDK client, obtained from KmsSdkClientFactory, to the KmsClient contract for
 * describing a master key, generating a data key and decrypting one. Each call does not read a
 * status code. It treats any exception thrown inside the try block as failure and returns an error
 * result with the request id. The SDK works with raw bytes, but the shared result model holds
 * Base64 text, so ciphertext is decoded before decrypting and every returned key is encoded.
 * Validation also requires a secret version when PropertyManager reports KCSP mode enabled.
 */
package com.veldevel.ocp.service.kms.client;

import com.zentafen.sdk.bundle.KcsUniftyClient;
import com.zentafen.sdk.kms.ed.cache.DataKey;
import com.veldevel.ocp.common.encode.EncodeUtils;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.KmsProviderType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.kms.enums.KoalKmsKeyState;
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

@Slf4j
@Service
public class KoalKmsClient implements KmsClient {

    @Resource
    private KmsSdkClientFactory kmsSdkClientFactory;

    @Resource
    private PropertyManager propertyManager;

    @Override
    public DescribeKeyInfo describeKey(DescribeKeyRequest request, KmsSecret kmsSecret) {
        // Runs outside the try block, so a rejected secret or a factory failure reaches the caller
        // as an exception.
        KmsSdkClientCredential koalCredential = getKoalKmsSdkClientCredential(kmsSecret);

        KcsUniftyClient koalKmsClient = (KcsUniftyClient) kmsSdkClientFactory
                .getSdkClient(koalCredential, KmsProviderType.KOAL);
        log.info("koalKms describeKey request:{}", JsonUtils.toJsonString(request));

        DescribeKeyInfo describeKeyInfo = new DescribeKeyInfo();
        describeKeyInfo.setKeyMetadata(new KeyMetaInfo());

        try {
            // Only the key state is read, so the result's creation time stays unset. The second
            // SDK argument is null.
            String keyStatus = koalKmsClient.describeKey(request.getKeyId(), null).getKeyState();

            describeKeyInfo.getKeyMetadata().setKeyId(request.getKeyId());
            // Only KoalKmsKeyState.ENABLE maps to "Enabled". Any other value, including null, maps
            // to "Disabled".
            describeKeyInfo.getKeyMetadata().setKeyState(
                    KoalKmsKeyState.ENABLE.getValue().equals(keyStatus) ? "Enabled"
                            : "Disabled");
            return describeKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("koalKms describeKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
        }
        return describeKeyInfo.error(ErrorCodes.KMS_CLIENT_DESCRIBE_KEY_SERVICE_ERROR, request.getRequestId());
    }

    @Override
    public GenerateDataKeyInfo generateDataKey(GenerateDataKeyRequest request, KmsSecret kmsSecret) {

        KmsSdkClientCredential koalCredential = getKoalKmsSdkClientCredential(kmsSecret);

        KcsUniftyClient koalKmsClient = (KcsUniftyClient) kmsSdkClientFactory
                .getSdkClient(koalCredential, KmsProviderType.KOAL);
        log.info("koalKms generateDataKey request:{}", JsonUtils.toJsonString(request));

        GenerateDataKeyInfo generateDataKeyInfo = new GenerateDataKeyInfo();
        try {
            DataKey dataKey = koalKmsClient.generateDataKey(request.getKeyId(), request.getNumberOfBytes());
            generateDataKeyInfo.setKeyId(request.getKeyId());
            // Both keys are Base64-encoded to fit the text fields. For example, a 32-byte key
            // becomes a 44-character string (32 bytes form 11 groups of 3, the last one padded,
            // and each group gives 4 characters).
            generateDataKeyInfo.setCiphertextBlob(EncodeUtils.base64EncodeToString(dataKey.getCipherKey()));
            generateDataKeyInfo.setPlainText(EncodeUtils.base64EncodeToString(dataKey.getPlainKey()));

            return generateDataKeyInfo.ok(request.getRequestId());

        } catch (Exception e) {
            log.error("koalKms generateDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
        }
        return generateDataKeyInfo.error(ErrorCodes.KMS_CLIENT_GENERATE_DATA_KEY_SERVICE_ERROR, request.getRequestId());
    }

    @Override
    public DecryptDataKeyInfo decryptDataKey(DecryptDataKeyRequest request, KmsSecret kmsSecret) {

        KmsSdkClientCredential koalCredential = getKoalKmsSdkClientCredential(kmsSecret);

        KcsUniftyClient koalKmsClient = (KcsUniftyClient) kmsSdkClientFactory
                .getSdkClient(koalCredential, KmsProviderType.KOAL);
        log.info("koalKms decryptDataKey request:{}", JsonUtils.toJsonString(request));

        DecryptDataKeyInfo decryptDataKeyInfo = new DecryptDataKeyInfo();

        try {
            // ciphertextBlob is expected in the Base64 form that generateDataKey returns, and it
            // is decoded back to bytes here. Unlike the other client, this call also passes the
            // key id to the SDK.
            byte[] plainKeyBytes = koalKmsClient.decryptDataKey(
                    EncodeUtils.base64DecodeFromString(request.getCiphertextBlob()), request.getKeyId());
            decryptDataKeyInfo.setKeyId(request.getKeyId());
            decryptDataKeyInfo.setPlainText(EncodeUtils.base64EncodeToString(plainKeyBytes));

            return decryptDataKeyInfo.ok(request.getRequestId());

        } catch (Exception e) {
            log.error("koalKms decryptDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
        }
        return decryptDataKeyInfo.error(ErrorCodes.KMS_CLIENT_DECRYPT_DATA_KEY_SERVICE_ERROR, request.getRequestId());
    }

    /**
     * Checks that the secret and CMK can produce a data key, by generating one of numberOfBytes
     * and discarding it. It builds the credential without calling validate, and any SDK exception
     * propagates to the caller.
     */
    public void generateDataKeyPreCheck(KmsSecret kmsSecret, Integer numberOfBytes) throws Exception {
        KcsUniftyClient koalKmsClient = (KcsUniftyClient) kmsSdkClientFactory
                .getSdkClient(buildCredential(kmsSecret), KmsProviderType.KOAL);
        koalKmsClient.generateDataKey(kmsSecret.getCmkId(), numberOfBytes);
    }

    private KmsSdkClientCredential getKoalKmsSdkClientCredential(KmsSecret kmsSecret) {
        validate(kmsSecret);
        return buildCredential(kmsSecret);
    }

    /**
     * Every check rejects with KMS_VALIDATE_KMS_CMK_INFO_ERROR, and an empty string counts as
     * missing. The null check must come first because the later checks call getters on the secret.
     */
    private void validate(KmsSecret kmsSecret) {
        ExceptionUtils.require(kmsSecret != null, ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR,
                "KmsSecret require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getAccessKeyId()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "accessKeyId require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getAccessKeySecret()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "accessKeySecret require non-null");
        ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getKmsEndpoint()),
                ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "endpoint require non-null");

        // The secret version is required only when KCSP mode is enabled. Otherwise it may be empty
        // and is still copied onto the credential.
        if (propertyManager.isKoalKmsKcspModeEnabled()) {
            ExceptionUtils.require(!StringUtils.isEmpty(kmsSecret.getAccessKeySecretVersion()),
                    ErrorCodes.KMS_VALIDATE_KMS_CMK_INFO_ERROR, "accessKeySecretVersion require non-null");
        }
    }

    /**
     * No init config is involved here. The credential is a direct copy of four secret fields, and
     * the version is included even when it is null.
     */
    private KmsSdkClientCredential buildCredential(KmsSecret kmsSecret) {

        KmsSdkClientCredential credential = new KmsSdkClientCredential();
        credential.setAccessKeyId(kmsSecret.getAccessKeyId());
        credential.setAccessKeySecret(kmsSecret.getAccessKeySecret());
        credential.setAccessKeySecretVersion(kmsSecret.getAccessKeySecretVersion());
        credential.setEndPoint(kmsSecret.getKmsEndpoint());
        return credential;
    }
}
