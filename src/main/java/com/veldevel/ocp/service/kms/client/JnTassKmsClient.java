/*
 * Adapts one provider's KMS SDK client to the KmsClient contract for describing a master key,
 * generating a data key and decrypting a data key. Each public operation validates the KmsSecret,
 * builds a credential, gets a JNTASS SDK client from KmsSdkClientFactory, calls the SDK, and maps
 * the response into the shared result model. Building the credential merges a JSON init config,
 * read from a property, with the secret's access key, secret and endpoint. The SDK reports failure
 * through a non-empty response code. Both that case and any thrown exception become an error
 * result that carries the request id.
 */
package com.veldevel.ocp.service.kms.client;

import cn.torbenia.KMS.devices.ALKMSMultiAPIImpl;
import cn.torbenia.KMS.devices.params.response.DecryptResponse;
import cn.torbenia.KMS.devices.params.response.DescribeKeyResponse;
import cn.torbenia.KMS.devices.params.response.GenerateDataKeyResponse;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.KmsProviderType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.model.kms.JnTassKmsInitConfig;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.service.kms.enums.JnTassKmsKeyState;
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
public class JnTassKmsClient implements KmsClient {

    @Resource
    private KmsSdkClientFactory kmsSdkClientFactory;

    @Resource
    private PropertyService propertyService;

    /**
     * Property key whose value is JSON deserialized into JnTassKmsInitConfig. buildCredential
     * rejects an empty value with KMS_GET_INIT_CONFIG_FAILED.
     */
    private static final String JNTASS_KMS_INIT_CONFIG = "ocp.kms.jntass.init.config";

    @Override
    public DescribeKeyInfo describeKey(DescribeKeyRequest request, KmsSecret kmsSecret) {
        // Runs before the try block. A rejected secret, a missing init config or a factory failure
        // therefore reaches the caller as an exception, not as an error result.
        KmsSdkClientCredential jnTassCredential = getJnTassKmsSdkClientCredential(kmsSecret);

        ALKMSMultiAPIImpl jnTassKmsclient = (ALKMSMultiAPIImpl) kmsSdkClientFactory
                .getSdkClient(jnTassCredential, KmsProviderType.JNTASS);

        log.info("jnTassKms describeKey request:{}", JsonUtils.toJsonString(request));

        DescribeKeyInfo describeKeyInfo = new DescribeKeyInfo();
        // The metadata holder is created before the call so the setters below can write into it.
        // An error result returned from here carries this empty metadata.
        describeKeyInfo.setKeyMetadata(new KeyMetaInfo());

        try {
            DescribeKeyResponse describeKeyResponse = jnTassKmsclient.describeKey(request.getKeyId());
            // This SDK reports failure through a non-empty code with details in msg, instead of
            // throwing. The check must come before the metadata is read.
            if (StringUtils.isNotEmpty(describeKeyResponse.getCode())) {
                log.error("jnTassKms describeKey failed, keyId:{}, requestId:{}, error:{}",
                        request.getKeyId(), request.getRequestId(), describeKeyResponse.getMsg());
                return describeKeyInfo.error(ErrorCodes.KMS_CLIENT_DESCRIBE_KEY_SERVICE_ERROR, request.getRequestId());
            }
            describeKeyInfo.getKeyMetadata().setKeyId(request.getKeyId());
            // Only the provider's ENABLED value maps to "Enabled". Any other state maps to
            // "Disabled", including null, because equals is called on the constant.
            describeKeyInfo.getKeyMetadata().setKeyState(
                    JnTassKmsKeyState.ENABLED.getValue().equals(describeKeyResponse.getKeyMetadata().getKeyState())
                            ? "Enabled"
                            : "Disabled");
            describeKeyInfo.getKeyMetadata()
                    .setCreateTime(String.valueOf(describeKeyResponse.getKeyMetadata().getCreateTime()));
            return describeKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            // SLF4J fills the three placeholders and logs the fourth argument, the throwable, with
            // its stack trace. Control then falls through to the error return below.
            log.error("jnTassKms describeKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
        }
        return describeKeyInfo.error(ErrorCodes.KMS_CLIENT_DESCRIBE_KEY_SERVICE_ERROR, request.getRequestId());
    }

    @Override
    public GenerateDataKeyInfo generateDataKey(GenerateDataKeyRequest request, KmsSecret kmsSecret) {

        KmsSdkClientCredential jnTassCredential = getJnTassKmsSdkClientCredential(kmsSecret);

        ALKMSMultiAPIImpl jnTassKmsclient = (ALKMSMultiAPIImpl) kmsSdkClientFactory
                .getSdkClient(jnTassCredential, KmsProviderType.JNTASS);

        log.info("jnTassKms generateDataKey request:{}", JsonUtils.toJsonString(request));

        GenerateDataKeyInfo generateDataKeyInfo = new GenerateDataKeyInfo();

        try {
            // Only the key id and the byte count come from the request. The other optional SDK
            // arguments are passed as null, and the final flag is false.
            GenerateDataKeyResponse generateDataKeyResponse = jnTassKmsclient
                    .generateDataKey(request.getKeyId(), null, request.getNumberOfBytes(), null, null, null, null,
                            null, false);
            if (StringUtils.isNotEmpty(generateDataKeyResponse.getCode())) {
                log.error("jnTassKms generateDataKey failed, keyId:{}, requestId:{}, error:{}",
                        request.getKeyId(), request.getRequestId(), generateDataKeyResponse.getMsg());
                return generateDataKeyInfo
                        .error(ErrorCodes.KMS_CLIENT_GENERATE_DATA_KEY_SERVICE_ERROR, request.getRequestId());
            }
            generateDataKeyInfo.setKeyId(request.getKeyId());
            generateDataKeyInfo.setCiphertextBlob(generateDataKeyResponse.getCiphertextBlob());
            // The plaintext is stored exactly as the SDK returned it, with no re-encoding here.
            generateDataKeyInfo.setPlainText(generateDataKeyResponse.getPlaintext());
            return generateDataKeyInfo.ok(request.getRequestId());
        } catch (Exception e) {
            log.error("jnTassKms generateDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
        }
        return generateDataKeyInfo.error(ErrorCodes.KMS_CLIENT_GENERATE_DATA_KEY_SERVICE_ERROR, request.getRequestId());
    }

    @Override
    public DecryptDataKeyInfo decryptDataKey(DecryptDataKeyRequest request, KmsSecret kmsSecret) {

        KmsSdkClientCredential jnTassCredential = getJnTassKmsSdkClientCredential(kmsSecret);

        ALKMSMultiAPIImpl jnTassKmsclient = (ALKMSMultiAPIImpl) kmsSdkClientFactory
                .getSdkClient(jnTassCredential, KmsProviderType.JNTASS);

        log.info("jnTassKms decryptDataKey request:{}", JsonUtils.toJsonString(request));

        DecryptDataKeyInfo decryptDataKeyInfo = new DecryptDataKeyInfo();

        try {
            // Only the ciphertext blob is sent to the SDK. The request's key id is just echoed
            // into the result and the logs.
            DecryptResponse decryptDataKeyResponse = jnTassKmsclient
                    .decrypt(request.getCiphertextBlob(), null, null, null);
            if (StringUtils.isNotEmpty(decryptDataKeyResponse.getCode())) {
                log.error("jnTassKms decryptDataKey failed, keyId:{}, requestId:{}, error:{}",
                        request.getKeyId(), request.getRequestId(), decryptDataKeyResponse.getMsg());
                return decryptDataKeyInfo
                        .error(ErrorCodes.KMS_CLIENT_DECRYPT_DATA_KEY_SERVICE_ERROR, request.getRequestId());
            }
            decryptDataKeyInfo.setKeyId(request.getKeyId());
            decryptDataKeyInfo.setPlainText(decryptDataKeyResponse.getPlaintext());
            return decryptDataKeyInfo.ok(request.getRequestId());

        } catch (Exception e) {
            log.error("jnTassKms decryptDataKey failed, keyId:{}, requestId:{}, error:{}",
                    request.getKeyId(), request.getRequestId(), e.getMessage(), e);
        }
        return decryptDataKeyInfo.error(ErrorCodes.KMS_CLIENT_DECRYPT_DATA_KEY_SERVICE_ERROR, request.getRequestId());
    }

    /**
     * Checks that a secret and its CMK can produce a data key, by requesting one of
     * testNumberOfBytes for the secret's CMK id and discarding it. It builds the credential
     * without calling validate. SDK exceptions propagate to the caller, and a non-empty response
     * code is rejected with KMS_COMMON_ERROR carrying the code and msg.
     */
    public void generateDataKeyPreCheck(KmsSecret kmsSecret, Integer testNumberOfBytes) throws Exception {
        ALKMSMultiAPIImpl jnTassKmsclient = (ALKMSMultiAPIImpl) kmsSdkClientFactory
                .getSdkClient(buildCredential(kmsSecret), KmsProviderType.JNTASS);

        GenerateDataKeyResponse generateDataKeyResponse = jnTassKmsclient.generateDataKey(kmsSecret.getCmkId(), null,
                testNumberOfBytes, null, null, null, null,
                null, false);

        ExceptionUtils.require(StringUtils.isEmpty(generateDataKeyResponse.getCode()),
                ErrorCodes.KMS_COMMON_ERROR, generateDataKeyResponse.getCode(), generateDataKeyResponse.getMsg());
    }

    /**
     * Validation must run first, because buildCredential dereferences the secret's fields without
     * checking them.
     */
    private KmsSdkClientCredential getJnTassKmsSdkClientCredential(KmsSecret kmsSecret) {
        validate(kmsSecret);
        return buildCredential(kmsSecret);
    }

    /**
     * Each check rejects with KMS_VALIDATE_KMS_CMK_INFO_ERROR, and an empty string counts as
     * missing. The null check must come first because the later checks call getters. The CMK id is
     * not checked here.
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

    }

    private KmsSdkClientCredential buildCredential(KmsSecret kmsSecret) {
        // The property is read and parsed again on every call, so a changed config takes effect on
        // the next operation.
        String jnTassKmsInitConfigJson = propertyService.getProperty(JNTASS_KMS_INIT_CONFIG);
        ExceptionUtils.require(!StringUtils.isEmpty(jnTassKmsInitConfigJson),
                ErrorCodes.KMS_GET_INIT_CONFIG_FAILED);

        JnTassKmsInitConfig jnTassKmsInitConfig = JsonUtils
                .fromJson(jnTassKmsInitConfigJson, JnTassKmsInitConfig.class);
        // The access key and secret from the KmsSecret override any host values in the stored
        // JSON. The JSON must therefore produce a non-null host object.
        jnTassKmsInitConfig.getHost().setAccessKey(kmsSecret.getAccessKeyId());
        jnTassKmsInitConfig.getHost().setAccessKeySecret(kmsSecret.getAccessKeySecret());
        // KmsKeyUtils combines the endpoint with the merged config into one init string, which is
        // stored on the credential as jnTassInitConfig.
        String initConfigStr = KmsKeyUtils.parseEndpointToInitConfig(kmsSecret.getKmsEndpoint(), jnTassKmsInitConfig);

        KmsSdkClientCredential credential = new KmsSdkClientCredential();
        credential.setAccessKeyId(kmsSecret.getAccessKeyId());
        credential.setAccessKeySecret(kmsSecret.getAccessKeySecret());
        credential.setEndPoint(kmsSecret.getKmsEndpoint());
        credential.setJnTassInitConfig(initConfigStr);
        return credential;
    }
}
