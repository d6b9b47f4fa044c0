/*
 * Manages search-engine integrations stored as credentials of the ES target type, working only
 * through the injected credential and SQL audit services. Listing pages those credentials and
 * attaches the audit clusters that use each one. Create and update check the input, then hand it
 * to the credential service with its validate flag set to false. Delete refuses while any cluster
 * still uses the credential. Connectivity checks build an OpenSearch client from a URL, username
 * and password and call cluster health. The create, update and delete methods each run in one
 * transaction.
 */
package com.veldevel.ocp.service.integration;

import com.google.common.collect.Lists;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.EsSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.sqlaudit.SqlAuditManagerService;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditClusterInfo;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.EsCredentialProperty;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.integration.model.EsIntegrationConfig;
import com.veldevel.ocp.service.integration.param.EsIntegrationParam;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.opensearch.client.opensearch.OpenSearchClient;
import org.opensearch.client.transport.httpclient5.ApacheHttpClient5Transport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class EsIntegrationService {

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private CredentialRepository credentialRepository;

    @Autowired
    private SqlAuditManagerService sqlAuditManagerService;

    /**
     * Converts only the current page of matching ES credentials; each row makes one
     * getUsingClusterList call, so a page of 20 costs 20 cluster lookups. The URL and username
     * come from the credential's ES secret, and the password is not copied into the returned
     * config.
     */
    public Page<EsIntegrationConfig> listEsIntegrations(String keyword, Pageable pageable) {

        List<EsIntegrationConfig> esConfigs = new ArrayList<>();

        Page<Credential> credentialPage = credentialService.listCredentialsPagination(SearchCredentialParam.builder()
                .resourceType(AccessTargetType.ES)
                .keyword(keyword)
                .build(), pageable);

        for (Credential credential : credentialPage.getContent()) {

            EsIntegrationConfig esConfig = EsIntegrationConfig.builder()
                    .id(credential.getId())
                    .name(credential.getName())
                    .url(credential.getEsSecret().getUrl())
                    .username(credential.getEsSecret().getUsername())
                    .description(credential.getDescription())
                    .build();
            List<SqlAuditClusterInfo> clusterList = sqlAuditManagerService.getUsingClusterList(credential.getId());
            esConfig.setUsingObClusterList(clusterList);
            esConfigs.add(esConfig);
        }
        // The total comes from the credential query, so paging metadata counts all matches; for
        // example, page size 10 with 23 matches yields 3 pages, not just this page's rows.
        return new PageImpl<>(esConfigs, pageable, credentialPage.getTotalElements());
    }

    @Transactional
    public EsIntegrationConfig createEsIntegration(EsIntegrationParam esParam) {
        // Rejects the request with the ES name-exists error when the credential repository already
        // has a credential with this exact name.
        ExceptionUtils.illegalArgs(!credentialRepository.findByNameEquals(esParam.getName()).isPresent(),
                ErrorCodes.INTEGRATION_ES_NAME_EXIST, esParam.getName());

        // A null description skips the length check; otherwise 256 characters pass and 257 are
        // rejected with a bad-request error.
        if (esParam.getDescription() != null) {
            ExceptionUtils.require(esParam.getDescription().length() <= 256, ErrorCodes.COMMON_BAD_REQUEST,
                    "description is too long");
        }

        EsCredentialProperty property = EsCredentialProperty.builder()
                .url(esParam.getUrl())
                .username(esParam.getUsername())
                .password(esParam.getPassword()).build();

        CreateCredentialParam request = new CreateCredentialParam();
        request.setName(esParam.getName());
        request.setTargetType(AccessTargetType.ES);
        request.setDescription(esParam.getDescription());
        request.setEsCredentialProperty(property);
        // Reachability is not part of saving; it is checked only through the validate methods
        // below.
        request.setValidate(false);

        Credential credential = credentialService.createCredential(request);
        log.info("create es credential success, credential id: {}", credential.getId());
        // Only the id and name are filled; URL, username, description and cluster list stay unset
        // in the returned config.
        return EsIntegrationConfig.builder()
                .id(credential.getId())
                .name(credential.getName())
                .build();
    }

    @Transactional
    public EsIntegrationConfig updateEsIntegration(Long id, EsIntegrationParam esParam) {

        if (esParam.getDescription() != null) {
            ExceptionUtils.require(esParam.getDescription().length() <= 256, ErrorCodes.COMMON_BAD_REQUEST,
                    "description is too long");
        }

        EsCredentialProperty property = EsCredentialProperty.builder()
                .url(esParam.getUrl())
                .username(esParam.getUsername())
                .password(esParam.getPassword()).build();

        ModifyCredentialParam request = new ModifyCredentialParam();
        request.setName(esParam.getName());
        request.setTargetType(AccessTargetType.ES);
        request.setDescription(esParam.getDescription());
        request.setEsCredentialProperty(property);
        request.setValidate(false);

        Credential credential = credentialService.modifyCredential(id, request);
        log.info("update es credential success, credential id: {}", credential.getId());
        return EsIntegrationConfig.builder()
                .id(credential.getId())
                .name(credential.getName())
                .build();
    }

    @Transactional
    public void deleteEsIntegration(Long id) {
        // The lookup runs before the usage check, and its returned credential is not used.
        credentialService.getCredential(id);
        List<SqlAuditClusterInfo> clusterList = sqlAuditManagerService.getUsingClusterList(id);
        // Deletion is blocked while any SQL audit cluster still references this credential; the
        // exception message lists those clusters.
        if (!clusterList.isEmpty()) {
            throw new IllegalArgumentException("es-integration is already used by: " + clusterList);
        }
        credentialService.deleteCredential(id);
        log.info("delete es integration success，id: {}", id);
    }

    /**
     * Checks parameters that have not been saved by wrapping them in an ES secret; nothing is
     * stored.
     */
    public ValidationResult validateEsConfig(EsIntegrationParam esConfig) {
        EsSecret secret = EsSecret.builder()
                .url(esConfig.getUrl())
                .username(esConfig.getUsername())
                .password(esConfig.getPassword()).build();
        return validateEsSecret(secret);
    }

    /**
     * Checks the secret already saved for the credential with this id.
     */
    public ValidationResult validateEsById(Long id) {
        Credential credential = credentialService.getCredential(id);
        return validateEsSecret(credential.getEsSecret());
    }

    /**
     * Builds a single detail. Success means the cluster health call returned without throwing, and
     * any exception, such as a bad URL or rejected login, marks it CONNECT_FAILED. Only the URL
     * and the error message are logged.
     */
    public ValidationResult validateEsSecret(EsSecret secret) {
        ValidationResult result = new ValidationResult();
        List<ValidationDetail> details = Lists.newArrayList();
        result.setTargetType(AccessTargetType.ES);
        ValidationDetail detail = ValidationDetail.builder().build();
        // Try-with-resources closes the transport after the health call, whether it succeeds or
        // throws.
        try (ApacheHttpClient5Transport transport = OpenSearchClientFactory.createTransport(
                secret.getUrl(),
                secret.getUsername(),
                secret.getPassword())) {
            OpenSearchClient client = new OpenSearchClient(transport);
            client.cluster().health();
            detail.setConnectionResult(ConnectionResult.SUCCESS);
        } catch (Exception e) {
            log.warn("Failed to validate es connection, url:{}, errMsg:{}", secret.getUrl(), e.getMessage());
            detail.setConnectionResult(ConnectionResult.CONNECT_FAILED);
        }
        // A failed connection is passed to ExceptionUtils.unExpected with a false condition and
        // the validate-failed error code before the detail is added to the result.
        if (detail.getConnectionResult() == ConnectionResult.CONNECT_FAILED) {
            ExceptionUtils.unExpected(false, ErrorCodes.INTEGRATION_VALIDATE_FAILED);
        }
        details.add(detail);
        result.setDetails(details);
        return result;
    }
}
