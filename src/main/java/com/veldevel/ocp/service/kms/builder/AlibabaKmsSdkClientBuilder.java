/*
 * Creates an Alibaba KMS SDK Client from an access key pair and an endpoint. build wraps any
 * failure in an UnexpectedException tagged ALIBABA, with the endpoint and the cause message as
 * arguments.
 */
package com.veldevel.ocp.service.kms.builder;

import com.aliyun.kms20160120.Client;
import com.aliyun.teaopenapi.models.Config;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.service.kms.model.KmsSdkClientCredential;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class AlibabaKmsSdkClientBuilder implements KmsSdkClientBuilder<Client> {

    @Override
    public Client build(KmsSdkClientCredential credential) {
        try {
            return createAlibabaKmsSdkClient(credential);
        } catch (Exception e) {
            log.error("create alibabaKms sdk client failed, kmsProviderType: {}, endpoint: {}, error: {}",
                    "ALIBABA",
                    credential.getEndPoint(), e.getMessage(), e);
            throw new UnexpectedException(ErrorCodes.KMS_SDK_CLIENT_CREATE_ERROR,
                    new Object[] {"ALIBABA", credential.getEndPoint(), e.getMessage()});
        }
    }

    public Client createAlibabaKmsSdkClient(KmsSdkClientCredential credential) throws Exception {
        Config config = new Config()
                .setAccessKeyId(credential.getAccessKeyId())
                .setAccessKeySecret(credential.getAccessKeySecret());
        // The endpoint is set through the public field rather than a fluent setter; only the key
        // id, secret and endpoint are configured.
        config.endpoint = credential.getEndPoint();
        return new Client(config);
    }
}
