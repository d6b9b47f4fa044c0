/*
 * Runs one SLS integration through create, validation by id, validation of a changed config,
 * update, list by name and delete, all inside one open LogServiceStandIn. The steps share one id
 * and one mutable param, so their order matters: the project is switched to an unknown one for the
 * refused validation and switched back before the update.
 */
package com.veldevel.ocp.service.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.service.audit.apsara.LogServiceStandIn;
import com.veldevel.ocp.service.integration.model.SlsIntegrationConfig;
import com.veldevel.ocp.service.integration.param.SlsIntegrationParam;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.test.annotation.DirtiesContext;

/**
 * A fresh context, for the reason ObjectStorageIntegrationServiceTest gives. The client names its
 * server {project}.{endpoint}; the tests map the project below on "localhost" to the loopback
 * address (LoopbackHostNames).
 */
@SpringBootTest
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
class SlsIntegrationServiceTest {

    /**
     * Validation must succeed for this project and fail for "unknown-project", as the asserts
     * below require.
     */
    private static final String PROJECT = "ali-audit-project";

    @Autowired
    private SlsIntegrationService slsIntegrationService;

    @Test
    void aLogServiceProjectIsIntegratedValidatedUpdatedAndRemoved() throws Exception {
        // The nanoTime suffix keeps the name unique, so listing by it finds only this integration,
        // and nothing once it is deleted.
        String name = "sls" + System.nanoTime();
        // try-with-resources keeps the LogServiceStandIn open for every call below and closes it
        // even when an assert fails.
        try (LogServiceStandIn logService = new LogServiceStandIn()) {
            SlsIntegrationParam param = SlsIntegrationParam.builder().name(name).endpoint("localhost")
                    .region("cn-test").project(PROJECT).accessKey("ak").accessSecret("sk").description("first").build();
            Long id = slsIntegrationService.createSlsIntegration(param).getId();

            assertEquals(ConnectionResult.SUCCESS,
                    slsIntegrationService.validateSlsById(id).getDetails().get(0).getConnectionResult());
            param.setProject("unknown-project");
            // validateSlsConfig takes the param directly and reports a failed connection by
            // throwing OcpException with INTEGRATION_VALIDATE_FAILED, not through a result value.
            OcpException refused = assertThrows(OcpException.class, () -> slsIntegrationService.validateSlsConfig(param));
            assertEquals(ErrorCodes.INTEGRATION_VALIDATE_FAILED, refused.getErrorCode());

            // Restoring the project is needed before the update; otherwise the unknown project
            // would be stored and the project assert would fail.
            param.setProject(PROJECT);
            param.setDescription("second");
            slsIntegrationService.updateSlsIntegration(id, param);
            SlsIntegrationConfig listed = slsIntegrationService.listSlsIntegrations(name, Pageable.unpaged())
                    .getContent().get(0);
            assertEquals("second", listed.getDescription());
            assertEquals(PROJECT, listed.getProject());
            // No cluster uses the new integration, so its list of using clusters is empty.
            assertTrue(listed.getUsingObClusterList().isEmpty());

            slsIntegrationService.deleteSlsIntegration(id);
            assertTrue(slsIntegrationService.listSlsIntegrations(name, Pageable.unpaged()).isEmpty());
        }
    }
}
