/*
 * Manages log service (SLS) credentials as integrations on top of CredentialService, with
 * SqlAuditManagerService supplying the clusters that use each credential. Listing attaches those
 * clusters to each entry, and deletion is refused while any remain. Create and update cap the
 * description at 256 characters and store with validation turned off. Connectivity is checked only
 * by the two validate methods, which both end in validateSlsSecret: it opens a client, requests
 * the configured project and closes the client.
 */
package com.veldevel.ocp.service.integration;

import com.aliyun.openservices.log.Client;
import com.google.common.collect.Lists;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.SlsSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.sqlaudit.SqlAuditManagerService;
import com.veldevel.ocp.obops.sqlaudit.model.SqlAuditClusterInfo;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.SlsCredentialProperty;
import com.veldevel.ocp.service.integration.model.SlsIntegrationConfig;
import com.veldevel.ocp.service.integration.param.SlsIntegrationParam;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class SlsIntegrationService {

    @Autowired
    private CredentialService credentialService;

    /**
     * Used only for the name-uniqueness lookup on create.
     */
    @Autowired
    private CredentialRepository credentialRepository;

    @Autowired
    private SqlAuditManagerService sqlAuditManagerService;

    /**
     * Each entry copies region, endpoint, project and access key from the stored secret, but not
     * the access secret. Each entry also makes one getUsingClusterList call.
     */
    public Page<SlsIntegrationConfig> listSlsIntegrations(String keyword, Pageable pageable) {
        List<SlsIntegrationConfig> slsConfigs = new ArrayList<>();
        Page<Credential> credentialPage = credentialService.listCredentialsPagination(
                SearchCredentialParam.builder()
                        .resourceType(AccessTargetType.SLS)
                        .keyword(keyword)
                        .build(),
                pageable);

        for (Credential credential : credentialPage.getContent()) {
            SlsIntegrationConfig slsConfig = SlsIntegrationConfig.builder()
                    .id(credential.getId())
                    .name(credential.getName())
                    .region(credential.getSlsSecret().getRegion())
                    .endpoint(credential.getSlsSecret().getEndpoint())
                    .project(credential.getSlsSecret().getProject())
                    .accessKey(credential.getSlsSecret().getAccessKey())
                    .description(credential.getDescription())
                    .build();
            List<SqlAuditClusterInfo> clusterList = sqlAuditManagerService.getUsingClusterList(credential.getId());
            slsConfig.setUsingObClusterList(clusterList);
            slsConfigs.add(slsConfig);
        }
        // The total comes from the credential page, so paging reflects every matching credential
        // and not only the mapped entries.
        return new PageImpl<>(slsConfigs, pageable, credentialPage.getTotalElements());
    }

    @Transactional
    public SlsIntegrationConfig createSlsIntegration(SlsIntegrationParam slsParam) {
        // The credential name must be unique.
        ExceptionUtils.illegalArgs(!credentialRepository.findByNameEquals(slsParam.getName()).isPresent(),
                ErrorCodes.INTEGRATION_SLS_NAME_EXIST, slsParam.getName());

        // A null description is allowed. A non-null one longer than 256 characters is rejected
        // with COMMON_BAD_REQUEST, so 256 characters pass and 257 fail.
        if (slsParam.getDescription() != null) {
            ExceptionUtils.require(slsParam.getDescription().length() <= 256,
                    ErrorCodes.COMMON_BAD_REQUEST, "description is too long");
        }

        SlsCredentialProperty property = SlsCredentialProperty.builder()
                .region(slsParam.getRegion())
                .endpoint(slsParam.getEndpoint())
                .project(slsParam.getProject())
                .accessKey(slsParam.getAccessKey())
                .accessSecret(slsParam.getAccessSecret())
                .build();

        CreateCredentialParam param = new CreateCredentialParam();
        param.setName(slsParam.getName());
        param.setTargetType(AccessTargetType.SLS);
        param.setDescription(slsParam.getDescription());
        param.setSlsCredentialProperty(property);
        // No connectivity check on create.
        param.setValidate(false);

        Credential credential = credentialService.createCredential(param);
        log.info("create sls credential success, credential id: {}", credential.getId());

        // Only id and name are filled in the returned config; the request's name is echoed rather
        // than read back from the stored credential.
        return SlsIntegrationConfig.builder()
                .id(credential.getId())
                .name(slsParam.getName())
                .build();
    }

    @Transactional
    public SlsIntegrationConfig updateSlsIntegration(Long id, SlsIntegrationParam slsParam) {
        // Update checks only the description length; the name goes to modifyCredential without the
        // uniqueness lookup that create performs.
        if (slsParam.getDescription() != null) {
            ExceptionUtils.require(slsParam.getDescription().length() <= 256,
                    ErrorCodes.COMMON_BAD_REQUEST, "description is too long");
        }

        SlsCredentialProperty property = SlsCredentialProperty.builder()
                .region(slsParam.getRegion())
                .endpoint(slsParam.getEndpoint())
                .project(slsParam.getProject())
                .accessKey(slsParam.getAccessKey())
                .accessSecret(slsParam.getAccessSecret())
                .build();

        ModifyCredentialParam param = new ModifyCredentialParam();
        param.setName(slsParam.getName());
        param.setTargetType(AccessTargetType.SLS);
        param.setDescription(slsParam.getDescription());
        param.setSlsCredentialProperty(property);
        // Name, description and all five connection fields are forwarded, with validation off as
        // on create.
        param.setValidate(false);

        Credential credential = credentialService.modifyCredential(id, param);
        log.info("update sls credential success, credential id: {}", credential.getId());

        return SlsIntegrationConfig.builder()
                .id(credential.getId())
                .name(slsParam.getName())
                .build();
    }

    @Transactional
    public void deleteSlsIntegration(Long id) {
        // Ensures the credential exists.
        credentialService.getCredential(id);

        // Refuse to delete while clusters still use this integration.
        List<SqlAuditClusterInfo> clusterList = sqlAuditManagerService.getUsingClusterList(id);
        // The message lists the clusters through the list's toString. It is a plain
        // IllegalArgumentException rather than an ExceptionUtils error code.
        if (!clusterList.isEmpty()) {
            throw new IllegalArgumentException("sls-integration is already used by: " + clusterList);
        }

        credentialService.deleteCredential(id);
        log.info("delete sls integration success，id: {}", id);
    }

    public ValidationResult validateSlsConfig(SlsIntegrationParam slsConfig) {
        // Only endpoint, project and the key pair are copied, which are the fields
        // validateSlsSecret reads; the region is left out.
        SlsSecret secret = SlsSecret.builder()
                .endpoint(slsConfig.getEndpoint())
                .project(slsConfig.getProject())
                .accessKey(slsConfig.getAccessKey())
                .accessSecret(slsConfig.getAccessSecret())
                .build();
        return validateSlsSecret(secret);
    }

    /**
     * Checks the stored secret of an existing credential instead of values from a request.
     */
    public ValidationResult validateSlsById(Long id) {
        Credential credential = credentialService.getCredential(id);
        return validateSlsSecret(credential.getSlsSecret());
    }

    /**
     * The result always targets SLS and holds a single detail, which is marked SUCCESS once
     * GetProject returns.
     */
    private ValidationResult validateSlsSecret(SlsSecret secret) {
        ValidationResult result = new ValidationResult();
        List<ValidationDetail> details = Lists.newArrayList();
        result.setTargetType(AccessTargetType.SLS);

        ValidationDetail detail = ValidationDetail.builder().build();
        try {
            Client slsClient = new Client(secret.getEndpoint(), secret.getAccessKey(), secret.getAccessSecret());
            try {
                // shutdown runs in finally, so the client is closed whether GetProject returns or
                // throws; a thrown exception then reaches the outer catch.
                slsClient.GetProject(secret.getProject());
            } finally {
                slsClient.shutdown();
            }
            detail.setConnectionResult(ConnectionResult.SUCCESS);
        } catch (Exception e) {
            // Only the exception message is logged, not its stack trace. The detail is marked
            // CONNECT_FAILED before INTEGRATION_VALIDATE_FAILED is reported through
            // ExceptionUtils.unExpected.
            log.warn("Failed to validate sls connection, endpoint:{}, project:{}, errMsg:{}",
                    secret.getEndpoint(), secret.getProject(), e.getMessage());
            detail.setConnectionResult(ConnectionResult.CONNECT_FAILED);
            ExceptionUtils.unExpected(false, ErrorCodes.INTEGRATION_VALIDATE_FAILED);
        }
        details.add(detail);
        result.setDetails(details);
        return result;
    }
}
