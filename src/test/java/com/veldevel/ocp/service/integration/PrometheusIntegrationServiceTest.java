/*
 * Takes a Prometheus integration of a PrometheusStandInServer, started with a username, password
 * and version, through these steps: create, validation, update, enable, a refused delete, disable,
 * a password change and delete. Create, update, delete and the password change each need the
 * distributed lock "refresh-prometheus-config", so allowNextOperation deletes its row before each
 * of them. Status changes and validation are called without it. saveAuthUserRole runs before
 * create so that the HOST_VIEWER role exists.
 */
package com.veldevel.ocp.service.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.exception.OcpException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.RoleRepository;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.integration.model.PrometheusIntegrationConfig;
import com.veldevel.ocp.service.integration.param.PrometheusIntegrationParam;
import com.veldevel.ocp.service.integration.standin.PrometheusStandInServer;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.annotation.DirtiesContext;

/**
 * A fresh context, for the reason ObjectStorageIntegrationServiceTest gives.
 */
@SpringBootTest
@DirtiesContext(classMode = DirtiesContext.ClassMode.BEFORE_CLASS)
class PrometheusIntegrationServiceTest {

    @Autowired
    private PrometheusIntegrationService prometheusIntegrationService;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private RoleRepository roleRepository;
    /**
     * The qualifier picks the meta database template, the one allowNextOperation deletes lock rows
     * through.
     */
    @Autowired
    @Qualifier("metaJdbcTemplate")
    private JdbcTemplate metaJdbcTemplate;

    @Test
    void aPrometheusIsIntegratedValidatedUpdatedEnabledAndRemoved() throws Exception {
        String name = "prom" + System.nanoTime();
        saveAuthUserRole();
        try (PrometheusStandInServer prometheus = new PrometheusStandInServer("scraper", "scrape-pw", "3.1.0")) {
            PrometheusIntegrationParam param = param(name, prometheus, "scrape-pw", "first");
            allowNextOperation();
            PrometheusIntegrationConfig created = prometheusIntegrationService.createPrometheusIntegration(param);
            // The YAML generated for this server contains a fallback_scrape_protocol entry.
            assertTrue(created.getYamlConfig().contains("fallback_scrape_protocol"));
            Long id = created.getId();

            assertEquals(ConnectionResult.SUCCESS,
                    prometheusIntegrationService.validatePrometheusById(id).getConnectionResult());
            // Unlike the ES validation, a wrong password here returns CONNECT_FAILED instead of
            // throwing.
            assertEquals(ConnectionResult.CONNECT_FAILED, prometheusIntegrationService
                    .validatePrometheusConfig(param(name, prometheus, "other-pw", null)).getConnectionResult());

            allowNextOperation();
            prometheusIntegrationService.updatePrometheusIntegration(id, param(name, prometheus, "scrape-pw", "second"));
            assertEquals("second", find(name).getDescription());

            prometheusIntegrationService.changePrometheusIntegrationStatus(id,
                    PrometheusIntegrationParam.builder().status(1).build());
            // Status 1 reads back as the string "1".
            assertEquals("1", find(name).getStatus());
            allowNextOperation();
            // The lock row is cleared first, so the refusal comes from the status check: deleting
            // while the status is 1 fails with INTEGRATION_PROMETHEUS_DISABLE_CHECK.
            OcpException refused = assertThrows(OcpException.class,
                    () -> prometheusIntegrationService.deletePrometheusIntegration(id));
            assertEquals(ErrorCodes.INTEGRATION_PROMETHEUS_DISABLE_CHECK, refused.getErrorCode());
            // Setting the status back to 0 is what lets the final delete through.
            prometheusIntegrationService.changePrometheusIntegrationStatus(id,
                    PrometheusIntegrationParam.builder().status(0).build());

            allowNextOperation();
            prometheusIntegrationService.updateAuthPd(id,
                    PrometheusIntegrationParam.builder().newAuthPd("Scrape#2026new").build());
            // The new password is read back through CredentialService under the integration's id.
            assertEquals("Scrape#2026new", credentialService.getCredential(id).getPrometheusSecret().getAuthPassword());

            allowNextOperation();
            prometheusIntegrationService.deletePrometheusIntegration(id);
            assertTrue(prometheusIntegrationService.listPrometheusIntegrations(name, Pageable.unpaged()).isEmpty());
        }
    }

    /**
     * The built-in role the hidden scrape user gets.
     */
    private void saveAuthUserRole() {
        // Created only when missing, so runs that share the database do not save a second
        // HOST_VIEWER.
        if (roleRepository.findByName("HOST_VIEWER").isEmpty()) {
            RoleEntity role = new RoleEntity();
            role.setName("HOST_VIEWER");
            role.setOrganizationId(10000000L);
            role.setPermissions(Set.of("HOST:READ"));
            roleRepository.save(role);
        }
    }

    /**
     * The nanoTime name makes this integration the first and only match.
     */
    private PrometheusIntegrationConfig find(String name) {
        return prometheusIntegrationService.listPrometheusIntegrations(name, Pageable.unpaged()).getContent().get(0);
    }

    /**
     * Create, update, delete and the password change may run once per lock period; the test does
     * not wait that out.
     */
    private void allowNextOperation() {
        // Deleting the row lets the next locked operation acquire the lock at once.
        metaJdbcTemplate.update("DELETE FROM distributed_lock WHERE lock_key = ?", "refresh-prometheus-config");
    }

    /**
     * Builds the param from the server's address and port with the user "scraper". The
     * validation-only call passes a null description.
     */
    private static PrometheusIntegrationParam param(String name, PrometheusStandInServer prometheus, String password,
            String description) {
        return PrometheusIntegrationParam.builder().name(name).address(prometheus.getAddress())
                .port(prometheus.getPort()).username("scraper").password(password).description(description).build();
    }
}
