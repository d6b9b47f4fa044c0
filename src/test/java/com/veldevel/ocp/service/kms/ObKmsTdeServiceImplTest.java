/*
 * Runs the TDE key service end to end against an in-process loopback KMS server for three
 * providers. For each provider it creates a master key, registers a credential for it and builds
 * the matching access key. It then calls describeKey, generateDataKey and decryptDataKey with that
 * access key and deletes the credential before the next pass. After the loop it checks the error
 * codes for an unknown key, an access key with no credential behind it, and a credential whose
 * master key the KMS does not have.
 */
package com.veldevel.ocp.service.kms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.kms.loopback.LoopbackKmsServer;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.KmsCredentialProperty;
import com.veldevel.ocp.service.kms.model.DecryptDataKeyInfo;
import com.veldevel.ocp.service.kms.model.GenerateDataKeyInfo;
import com.veldevel.ocp.service.kms.model.KmsBaseInfo;

import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ObKmsTdeServiceImplTest {

    @Autowired
    private ObKmsTdeService obKmsTdeService;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private PropertyService propertyService;

    @Test
    void dataKeyDecryptsBackThroughEachProvider() throws Exception {
        // JNTASS is one of the providers covered by the loop, and its init config is set before
        // the loop starts; the property is changed in the running context and is not reset by this
        // test.
        propertyService.innerUpdateAndRefreshRunningProperty("ocp.kms.jntass.init.config", "{\"host\":{}}");
        // Try-with-resources closes the server only after all providers and the trailing error
        // checks, so every call in the block goes to the same endpoint.
        try (LoopbackKmsServer kms = new LoopbackKmsServer()) {
            for (String provider : new String[] {"KOAL", "JNTASS", "INFOSEC"}) {
                // A fresh key per provider also makes each credential name ("kms-" + provider +
                // "-" + cmkId) distinct.
                String cmkId = kms.createKey();
                // creating the credential runs the provider's pre-check against the KMS
                Long credentialId = credentialService.createCredential(param(provider, cmkId, kms.getEndpoint())).getId();
                // Built from the same provider, endpoint and key id that the credential was
                // created with, and passes null for the other two parts.
                String signatureKey = KmsKeyUtils.generateKmsAK(provider, kms.getEndpoint(), null, cmkId, null);

                assertTrue(obKmsTdeService.describeKey(cmkId, "r1", signatureKey).isSuccess(), provider);
                GenerateDataKeyInfo dataKey = obKmsTdeService.generateDataKey(cmkId, "r2", 32, signatureKey);
                assertTrue(dataKey.isSuccess(), provider);
                // Thirty-two bytes are requested, so the Base64 plaintext must decode to exactly
                // 32 bytes.
                assertEquals(32, Base64.getDecoder().decode(dataKey.getPlainText()).length);
                DecryptDataKeyInfo decrypted =
                        obKmsTdeService.decryptDataKey(cmkId, dataKey.getCiphertextBlob(), "r3", signatureKey);
                // Compares the Base64 strings, so generate and decrypt must encode the same bytes
                // the same way.
                assertEquals(dataKey.getPlainText(), decrypted.getPlainText(), provider);

                // a key the KMS does not have
                assertError(ErrorCodes.KMS_CLIENT_GENERATE_DATA_KEY_SERVICE_ERROR,
                        obKmsTdeService.generateDataKey("no-such-key", "r4", 32, signatureKey));
                // The credential is deleted after each pass, so no credential is left when the
                // loop ends.
                credentialService.deleteCredential(credentialId);
            }
            // no credential behind the access key
            String unknown = KmsKeyUtils.generateKmsAK("KOAL", kms.getEndpoint(), null, "no-such-key", null);
            // With every credential deleted, the lookup by key id and endpoint finds nothing and
            // the service returns this code in the result instead of throwing.
            assertError(ErrorCodes.KMS_CMK_INFO_NOT_FOUND_BY_CMK_ID_AND_ENDPOINT,
                    obKmsTdeService.describeKey("no-such-key", "r5", unknown));
            // the pre-check refuses a credential whose master key the KMS does not have
            OcpException e = assertThrows(OcpException.class,
                    () -> credentialService.createCredential(param("KOAL", "no-such-key", kms.getEndpoint())));
            // The refused pre-check surfaces as a thrown OcpException from createCredential,
            // unlike the service calls, which report errors in their result.
            assertEquals(ErrorCodes.PROFILE_CREDENTIAL_VALIDATE_FAILED, e.getErrorCode());
        }
    }

    /**
     * The service calls report failure in the returned info, so both the success flag and the code
     * are checked, the latter against the enum's code value.
     */
    private static void assertError(ErrorCodes code, KmsBaseInfo info) {
        assertFalse(info.isSuccess());
        assertEquals(code.getCode(), info.getCode());
    }

    /**
     * Every provider gets the same fixed access key id and secret, and only the provider, key id
     * and endpoint vary.
     */
    private static CreateCredentialParam param(String provider, String cmkId, String endpoint) {
        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(AccessTargetType.KMS);
        param.setName("kms-" + provider + "-" + cmkId);
        param.setKmsCredentialProperty(KmsCredentialProperty.builder().kmsProvider(provider).accessKeyId("ak")
                .accessKeySecret("sk").cmkId(cmkId).endpoint(endpoint).build());
        return param;
    }
}
