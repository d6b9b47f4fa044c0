/*
 * Starts an OpenSearchStandInServer that accepts one username and password, and takes an
 * integration pointing at it through create, validation, update, listing and delete. A duplicate
 * name fails with INTEGRATION_ES_NAME_EXIST. Validation by id reports its result in the details,
 * while validating a config with a wrong password throws INTEGRATION_VALIDATE_FAILED. The nanoTime
 * name lets listEsIntegrations find only this integration.
 */
package com.veldevel.ocp.service.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.service.integration.model.EsIntegrationConfig;
import com.veldevel.ocp.service.integration.param.EsIntegrationParam;
import com.veldevel.ocp.service.integration.standin.OpenSearchStandInServer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.test.annotation.DirtiesContext;

/**
 * A fresh context, for the reason ObjectStorageIntegrationServiceTest gives.
 */
@SpringBootTest
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
class EsIntegrationServiceTest {

    @Autowired
    private EsIntegrationService esIntegrationService;

    @Test
    void anEsClusterIsIntegratedValidatedUpdatedAndRemoved() throws Exception {
        String name = "es" + System.nanoTime();
        // try-with-resources closes the server even when an assertion fails.
        try (OpenSearchStandInServer es = new OpenSearchStandInServer("auditor", "audit-pw")) {
            EsIntegrationParam param = EsIntegrationParam.builder().name(name).url(es.getUrl()).username("auditor")
                    .password("audit-pw").description("first").build();
            Long id = esIntegrationService.createEsIntegration(param).getId();
            OcpException duplicate = assertThrows(OcpException.class,
                    () -> esIntegrationService.createEsIntegration(param));
            assertEquals(ErrorCodes.INTEGRATION_ES_NAME_EXIST, duplicate.getErrorCode());

            assertEquals(ConnectionResult.SUCCESS,
                    esIntegrationService.validateEsById(id).getDetails().get(0).getConnectionResult());
            // param is changed in place after creation, so the stored integration still holds the
            // original password when validated by id above.
            param.setPassword("other-pw");
            OcpException refused = assertThrows(OcpException.class, () -> esIntegrationService.validateEsConfig(param));
            assertEquals(ErrorCodes.INTEGRATION_VALIDATE_FAILED, refused.getErrorCode());

            param.setDescription("second");
            // The update reuses param, now carrying "other-pw" and the description "second". Only
            // the description and the url are checked afterwards.
            esIntegrationService.updateEsIntegration(id, param);
            EsIntegrationConfig listed = esIntegrationService.listEsIntegrations(name, Pageable.unpaged()).getContent()
                    .get(0);
            assertEquals("second", listed.getDescription());
            assertEquals(es.getUrl(), listed.getUrl());
            // No OB cluster uses this integration, so the list of clusters using it is empty.
            assertTrue(listed.getUsingObClusterList().isEmpty());

            esIntegrationService.deleteEsIntegration(id);
            // After the delete, listing by the unique name returns an empty page.
            assertTrue(esIntegrationService.listEsIntegrations(name, Pageable.unpaged()).isEmpty());
        }
    }
}
