/*
 * Builds a Tencent Cloud KmsClient from a KmsSdkClientCredential as the KmsSdkClientBuilder for
 * that provider. build delegates to createTencentKmsSdkClient and turns any exception into an
 * UnexpectedException carrying KMS_SDK_CLIENT_CREATE_ERROR, "TENCENT" and the endpoint.
 */
package com.veldevel.ocp.service.kms.builder;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.service.kms.model.KmsSdkClientCredential;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.kms.v20190118.KmsClient;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class TencentKmsSdkClientBuilder implements KmsSdkClientBuilder<KmsClient> {

    @Override
    public KmsClient build(KmsSdkClientCredential credential) {
        try {
            return createTencentKmsSdkClient(credential);
        } catch (Exception e) {
            log.error("create tencentKms sdk client failed, kmsProviderType: {}, endpoint: {}, error: {}",
                    "TENCENT", credential.getEndPoint(), e.getMessage(), e);
            // The stack trace goes only to the log above; the thrown exception carries just the
            // cause's message.
            throw new UnexpectedException(ErrorCodes.KMS_SDK_CLIENT_CREATE_ERROR,
                    "TENCENT", credential.getEndPoint(), e.getMessage());
        }
    }

    public KmsClient createTencentKmsSdkClient(KmsSdkClientCredential credential) {
        Credential tencentKmsCredential =
                new Credential(credential.getAccessKeyId(), credential.getAccessKeySecret());
        // Only key id, secret and region reach the SDK client; the endpoint appears only in the
        // failure log and error.
        return new KmsClient(tencentKmsCredential, credential.getRegion());
    }

}
