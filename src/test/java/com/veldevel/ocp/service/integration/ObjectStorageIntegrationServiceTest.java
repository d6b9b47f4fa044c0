/*
 * Integrates an S3-compatible object storage served by S3StandInServer, which is started with the
 * one access key id it accepts. It checks creation, listing, validation and deletion, then a host
 * connectivity check with the right key and with a wrong one. The nanoTime name keeps listings by
 * name to this test's rows. Each server is closed by try-with-resources.
 */
package com.veldevel.ocp.service.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.test.annotation.DirtiesContext;

import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.constant.credential.ObjectStorageType;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.storage.standin.S3StandInServer;
import com.veldevel.ocp.service.integration.model.ObjectStorageIntegrationConfig;
import com.veldevel.ocp.service.integration.param.ObjectStorageIntegrationParam;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;

/**
 * A fresh context: the credential store looks its per-type managers up through the static bean
 * accessor, which holds the context started last, and a manager of another test context would
 * write outside this service's transaction.
 */
@SpringBootTest
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
class ObjectStorageIntegrationServiceTest {

    @Autowired
    private ObjectStorageIntegrationService objectStorageIntegrationService;

    @Autowired
    private ObjectStorageConnectivityCheckService objectStorageConnectivityCheckService;

    @Autowired
    private HostTaskFixture hostTaskFixture;

    @Test
    void anObjectStorageIsIntegratedValidatedAndRemoved() throws Exception {
        String name = "oss" + System.nanoTime();
        try (S3StandInServer storage = new S3StandInServer("AKID-TEST")) {
            ObjectStorageIntegrationParam param = ObjectStorageIntegrationParam.builder().name(name)
                    .objectStorageType(ObjectStorageType.S3).endpoint(" " + storage.getEndpoint() + " ")
                    .region("us-east-1").accessKeyId("AKID-TEST").accessKeySecret("secret").build();

            ObjectStorageIntegrationConfig created = objectStorageIntegrationService.createObjectStorageIntegration(param);
            assertEquals(storage.getEndpoint(), created.getEndpoint());
            assertTrue(objectStorageIntegrationService.listObjectStorageIntegrations(name, Pageable.unpaged())
                    .getContent().stream().anyMatch(c -> c.getId().equals(created.getId())));

            // A param holding only the id is validated against the stored configuration, which
            // carries the accepted key and so succeeds.
            assertEquals(ConnectionResult.SUCCESS, objectStorageIntegrationService.validateObjectStorageConfig(
                    ObjectStorageIntegrationParam.builder().id(created.getId()).build())
                    .getDetails().get(0).getConnectionResult());
            // With the key id changed, validating the full param is refused with
            // INTEGRATION_OBJECT_STORAGE_AKSK_INVALID.
            param.setAccessKeyId("AKID-OTHER");
            OcpException refused = assertThrows(OcpException.class,
                    () -> objectStorageIntegrationService.validateObjectStorageConfig(param));
            assertEquals(ErrorCodes.INTEGRATION_OBJECT_STORAGE_AKSK_INVALID, refused.getErrorCode());

            objectStorageIntegrationService.deleteObjectStorageIntegration(created.getId());
            assertTrue(objectStorageIntegrationService.listObjectStorageIntegrations(name, Pageable.unpaged())
                    .getContent().isEmpty());
        }
    }

    @Test
    void aHostReachesTheObjectStorageOnlyWithItsKey() throws Exception {
        // The fixture stores a host at this address and returns its id for the connectivity check.
        long hostId = hostTaskFixture.saveHost("127.0.8.9");
        try (S3StandInServer storage = new S3StandInServer("AKID-TEST")) {
            ObjectStorageSecret secret = ObjectStorageSecret.builder().endpoint(storage.getEndpoint())
                    .region("us-east-1").accessKeyId("AKID-TEST").accessKeySecret("secret").build();
            // An empty result means no host failed to reach the storage. With the wrong key id the
            // single host shows up in the result, so its size is 1.
            assertTrue(objectStorageConnectivityCheckService.checkConnectivity(List.of(hostId), secret).isEmpty());
            secret.setAccessKeyId("AKID-OTHER");
            assertEquals(1, objectStorageConnectivityCheckService.checkConnectivity(List.of(hostId), secret).size());
        }
    }
}
