/*
 * Checks a KMS credential by decoding its stored secret with a configured key, getting a KMS
 * client for the secret's provider, and calling the client's data-key pre-check through
 * reflection. If the call returns, the result holds one SUCCESS detail. If any exception is raised
 * inside the try, it is logged with the provider, key id and endpoint, and the result holds one
 * CONNECT_FAILED detail whose localized message names the endpoint and access key id.
 */
package com.veldevel.ocp.service.credential.validator;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.service.credential.util.ConnectionValidationUtils;
import com.veldevel.ocp.service.kms.client.KmsClient;
import com.veldevel.ocp.service.kms.factory.KmsClientFactory;

import java.lang.reflect.Method;
import java.util.Collections;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class KmsCredentialValidator implements CredentialValidator {

    @Resource
    private PropertyService propertyService;

    @Resource
    private KmsClientFactory kmsClientFactory;

    /**
     * Length argument passed to generateDataKeyPreCheck; declared as Integer so it matches the
     * reflected parameter type exactly.
     */
    private static final Integer TEST_NUMBER_OF_BYTES = 24;

    @Override
    public ValidationResult validate(CredentialEntity credential) {
        // Key lookup and secret decoding run before the try block, so a failure in either
        // propagates to the caller rather than becoming a CONNECT_FAILED detail.
        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        KmsSecret kmsSecret = SecretConvertor.toKmsSecret(credential.getSecret(),
                Encryptors.caesarBase64().decrypt(encryptedText));
        String kmsProvider = kmsSecret.getKmsProvider();
        ValidationResult result = new ValidationResult();
        try {
            // Client lookup sits inside the try, so an unsupported provider name is reported as a
            // failed connection instead of an exception.
            KmsClient client = kmsClientFactory.getKmsClient(kmsProvider, "credential-precheck");
            Class<?> clientClass = client.getClass();
            // getMethod finds only public methods with exactly the parameters (KmsSecret,
            // Integer); a client class without one throws NoSuchMethodException, which the catch
            // below turns into CONNECT_FAILED.
            Method method = clientClass.getMethod("generateDataKeyPreCheck",
                    KmsSecret.class,
                    Integer.class);
            method.invoke(client, kmsSecret, TEST_NUMBER_OF_BYTES);
            result.setDetails(Collections.singletonList(ValidationDetail.builder()
                    .connectionResult(ConnectionResult.SUCCESS)
                    .build()));
        } catch (Exception e) {
            // Method.invoke wraps an exception thrown by the target in InvocationTargetException,
            // so the cause carries the real error; an exception with no cause is logged as itself.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            log.error("{} generateDataKey pre-check failed, keyId:{}, endpoint:{}, error:{}",
                    kmsProvider,
                    kmsSecret.getCmkId(),
                    kmsSecret.getKmsEndpoint(),
                    cause.getMessage(),
                    cause);
            result.setDetails(Collections.singletonList(ValidationDetail.builder()
                    .connectionResult(ConnectionResult.CONNECT_FAILED)
                    .message(ConnectionValidationUtils.i18nMsg(ConnectionResult.CONNECT_FAILED,
                            kmsSecret.getKmsEndpoint(),
                            kmsSecret.getAccessKeyId()))
                    .build()));
        }
        return result;
    }

}
