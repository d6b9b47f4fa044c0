/*
 * Serves TDE key requests by checking inputs, resolving a KmsSecret from the obSignatureKey and
 * delegating to a KmsClient chosen per provider. Each operation follows the same order. First,
 * failed parameter checks return an error-filled result tagged with the requestId. Next,
 * getKmsSecret parses the signature key and searches the KMS credentials, and a missing secret
 * returns a not-found error. Only then is a request built and sent. Validation and lookup problems
 * come back as result objects, while anything the factory or client throws propagates.
 */
package com.veldevel.ocp.service.kms;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.model.kms.KmsAKInfo;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.kms.client.KmsClient;
import com.veldevel.ocp.service.kms.factory.KmsClientFactory;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyInfo;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyRequest;
import com.veldevel.ocp.service.kms.model.DescribeKeyInfo;
import com.veldevel.ocp.service.kms.model.DescribeKeyRequest;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyInfo;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyRequest;

import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * OceanBase TDE 加密模块，需根据 obSignatureKey 获取凭据中对应的 kms_secret 信息，用于后续 KMS 信息查询解密
 */
@Slf4j
@Service
public class ObKmsTdeServiceImpl implements ObKmsTdeService {

    @Resource
    private KmsClientFactory kmsClientFactory;

    @Resource
    private CredentialService credentialService;

    @Override
    public DescribeKeyInfo describeKey(String keyId, String requestId, String obSignatureKey) {
        // An empty keyId or requestId stops the call before any credential lookup. A null
        // requestId is replaced by an empty string, so error always receives a non-null id.
        if (StringUtils.isEmpty(keyId) || StringUtils.isEmpty(requestId)) {
            DescribeKeyInfo describeKeyInfo = new DescribeKeyInfo();
            log.warn("keyId or requestId is empty, keyId:{}, requestId:{}", keyId, requestId);
            // The result of error is cast back to DescribeKeyInfo, so it must return that subtype;
            // any other type fails with ClassCastException. The same holds for the casts in the
            // other two operations.
            return (DescribeKeyInfo) describeKeyInfo.error(ErrorCodes.KMS_REQUEST_PARAM_INVALID,
                    requestId != null ? requestId : "");
        }

        // The lookup gives null for an unparseable key, for no matching credential and for a
        // lookup exception; all three map to the same not-found error.
        KmsSecret kmsSecret = this.getKmsSecret(requestId, obSignatureKey);
        if (Objects.isNull(kmsSecret)) {
            DescribeKeyInfo describeKeyInfo = new DescribeKeyInfo();
            return (DescribeKeyInfo) describeKeyInfo.error(ErrorCodes.KMS_CMK_INFO_NOT_FOUND_BY_CMK_ID_AND_ENDPOINT,
                    requestId);
        }

        DescribeKeyRequest request = new DescribeKeyRequest();
        request.setKeyId(keyId);
        request.setRequestId(requestId);

        // The client is picked by the provider stored on the credential's secret and receives that
        // secret alongside the request.
        KmsClient kmsClient = kmsClientFactory.getKmsClient(kmsSecret.getKmsProvider(), requestId);
        return kmsClient.describeKey(request, kmsSecret);
    }

    @Override
    public GenerateDataKeyInfo generateDataKey(String keyId, String requestId, int numberOfBytes,
            String obSignatureKey) {
        // numberOfBytes must lie in 1..1024 inclusive. For example, 32 passes, while 0 or 1025
        // return KMS_REQUEST_PARAM_INVALID without any call to KMS.
        if (StringUtils.isEmpty(keyId) || StringUtils.isEmpty(requestId)
                || numberOfBytes < 1 || numberOfBytes > 1024) {
            GenerateDataKeyInfo generateDataKeyInfo = new GenerateDataKeyInfo();
            log.warn("keyId or requestId or numberOfBytes is invalid, keyId:{}, requestId:{}, numberOfBytes:{}",
                    keyId, requestId, numberOfBytes);
            return (GenerateDataKeyInfo) generateDataKeyInfo.error(ErrorCodes.KMS_REQUEST_PARAM_INVALID,
                    requestId != null ? requestId : "");
        }

        KmsSecret kmsSecret = this.getKmsSecret(requestId, obSignatureKey);
        if (Objects.isNull(kmsSecret)) {
            GenerateDataKeyInfo generateDataKeyInfo = new GenerateDataKeyInfo();
            return (GenerateDataKeyInfo) generateDataKeyInfo.error(
                    ErrorCodes.KMS_CMK_INFO_NOT_FOUND_BY_CMK_ID_AND_ENDPOINT, requestId);
        }

        GenerateDataKeyRequest request = new GenerateDataKeyRequest();
        request.setKeyId(keyId);
        request.setNumberOfBytes(numberOfBytes);
        request.setRequestId(requestId);

        KmsClient kmsClient = kmsClientFactory.getKmsClient(kmsSecret.getKmsProvider(), requestId);
        return kmsClient.generateDataKey(request, kmsSecret);
    }

    @Override
    public DecryptDataKeyInfo decryptDataKey(String keyId, String ciphertextBlob, String requestId,
            String obSignatureKey) {
        // The same checks as the other operations, plus a non-empty ciphertextBlob.
        if (StringUtils.isEmpty(keyId) || StringUtils.isEmpty(requestId) || StringUtils.isEmpty(ciphertextBlob)) {
            DecryptDataKeyInfo decryptDataKeyInfo = new DecryptDataKeyInfo();
            log.warn("keyId or requestId or ciphertextBlob is empty, keyId:{}, requestId:{}, ciphertextBlob:{}",
                    keyId, requestId, ciphertextBlob);
            return (DecryptDataKeyInfo) decryptDataKeyInfo.error(ErrorCodes.KMS_REQUEST_PARAM_INVALID,
                    requestId != null ? requestId : "");
        }

        KmsSecret kmsSecret = this.getKmsSecret(requestId, obSignatureKey);
        if (Objects.isNull(kmsSecret)) {
            DecryptDataKeyInfo decryptDataKeyInfo = new DecryptDataKeyInfo();
            return (DecryptDataKeyInfo) decryptDataKeyInfo.error(
                    ErrorCodes.KMS_CMK_INFO_NOT_FOUND_BY_CMK_ID_AND_ENDPOINT, requestId);
        }

        DecryptDataKeyRequest request = new DecryptDataKeyRequest();
        request.setKeyId(keyId);
        request.setCiphertextBlob(ciphertextBlob);
        request.setRequestId(requestId);

        KmsClient kmsClient = kmsClientFactory.getKmsClient(kmsSecret.getKmsProvider(), requestId);
        return kmsClient.decryptDataKey(request, kmsSecret);
    }

    /**
     * Resolves the secret for a signature key: parse it, search credentials by the parsed fields,
     * and take the first result's secret. Every failure path returns null instead of throwing.
     */
    public KmsSecret getKmsSecret(String requestId, String obSignatureKey) {
        log.debug("obKmsGetKmsSecret start parseKmsAK, accessKeyId: {}", obSignatureKey);
        KmsAKInfo akInfo = KmsKeyUtils.parseKmsAK(obSignatureKey);
        log.debug("obKmsGetKmsSecret end parseKmsAK, kmsAKInfo: {}", akInfo);

        if (akInfo == null) {
            return null;
        }

        try {
            String endpoint = akInfo.getEndpoint();
            String cmkId = akInfo.getCmkId();

            // The search matches on resource type KMS plus the cmkId, endpoint, provider, region
            // and secret version, all taken from the parsed key.
            SearchCredentialParam searchCredentialParam =
                    SearchCredentialParam.builder().resourceType(AccessTargetType.KMS).kmsCmkId(cmkId)
                            .kmsEndpoint(endpoint).kmsProvider(akInfo.getKmsProvider()).kmsRegion(akInfo.getRegion())
                            .kmsAccessKeySecretVersion(akInfo.getAccessKeySecretVersion()).build();
            List<Credential> kmsCredentials = credentialService.listCredentials(searchCredentialParam);

            // When several credentials match, only the first is used. An empty list, or a first
            // entry without a secret, yields null even if a later entry has one.
            if (kmsCredentials.isEmpty() || kmsCredentials.get(0).getKmsSecret() == null) {
                log.warn("kms credential not found for cmkId={}, endpoint={}, requestId: {}", cmkId, endpoint,
                        requestId);
                return null;
            }

            return kmsCredentials.get(0).getKmsSecret();
        } catch (Exception e) {
            log.warn("Failed to getKmsSecret, obSignatureKey: {}, err: {} requestId: {}", obSignatureKey, e.getMessage(),
                    requestId);
            return null;
        }
    }
}
