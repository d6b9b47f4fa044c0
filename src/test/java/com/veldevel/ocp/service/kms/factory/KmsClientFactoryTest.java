/*
 * Checks how the client factory lists and serves KMS providers. Five built-in types are listed as
 * code integrations and one is listed as an SPI provider with four fields. A sixth type is served
 * but kept out of the list. Unregistered type names are refused with a client-create error.
 */
package com.veldevel.ocp.service.kms.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.service.kms.adaptor.KmsSpiClientAdapter;
import com.veldevel.ocp.service.kms.client.KoalKmsClient;
import com.veldevel.ocp.service.kms.enums.KmsIntegrationType;
import com.veldevel.ocp.service.kms.model.KmsProviderInfo;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class KmsClientFactoryTest {

    @Autowired
    private KmsClientFactory kmsClientFactory;

    @Test
    void listsBuiltInProvidersAndOneFoundThroughSpi() {
        // Collectors.toMap throws on duplicate keys, so this also fails if a provider type is
        // listed twice.
        Map<String, KmsProviderInfo> providers = kmsClientFactory.getAvailableProviders().stream()
                .collect(Collectors.toMap(KmsProviderInfo::getType, Function.identity()));
        for (String builtIn : new String[] {"ALIBABA", "ALIBABA_APSARA", "TENCENT", "KOAL", "JNTASS"}) {
            assertEquals(KmsIntegrationType.CODE, providers.get(builtIn).getIntegrationType(), builtIn);
        }
        // The first field of KOAL is expected to be a select field.
        assertEquals("select", providers.get("KOAL").getFields().get(0).getType());
        KmsProviderInfo spi = providers.get("INFOSEC");
        assertEquals(KmsIntegrationType.SPI, spi.getIntegrationType());
        assertEquals(4, spi.getFields().size());
        // SANSEC is absent from the listing here but is still served by getKmsClient below.
        assertFalse(providers.containsKey("SANSEC"));

        // Lower-case type names resolve to the providers that are listed in upper case.
        assertInstanceOf(KoalKmsClient.class, kmsClientFactory.getKmsClient("koal", "r1"));
        // A provider found through the SPI is served wrapped in the adapter, not as a dedicated
        // client class.
        assertInstanceOf(KmsSpiClientAdapter.class, kmsClientFactory.getKmsClient("infosec", "r1"));
        // hidden from the list, still served
        assertTrue(kmsClientFactory.getKmsClient("SANSEC", "r1") != null);
    }

    @Test
    void unregisteredProviderIsRefused() {
        // The empty string is refused like the unknown names, with the same error code and no null
        // result.
        for (String type : new String[] {"JNUNION", "NONE", ""}) {
            OcpException e = assertThrows(OcpException.class, () -> kmsClientFactory.getKmsClient(type, "r1"));
            assertEquals(ErrorCodes.KMS_CLIENT_CREATE_ERROR, e.getErrorCode());
        }
    }
}
