/*
 * Manages object-storage credentials as integrations. Requests are turned into CredentialService
 * calls, and stored credentials are turned back into configs. Create runs local checks (type,
 * region, reserved characters, endpoint form, unique name) and then stores with validation off.
 * Update forwards only the description. Delete first confirms the credential exists and that no
 * log service cluster or shared-storage cluster references it. Configs returned by list, create
 * and update come from toConfig, which adds usages from the same two cluster repositories that
 * guard delete. Connectivity is checked separately by validateObjectStorageConfig, which probes
 * through S3ObjectStorageChecker and maps failures to error codes.
 */
package com.veldevel.ocp.service.integration;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.google.common.collect.Lists;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.constant.credential.ObjectStorageType;
import com.veldevel.ocp.core.constant.ob.cluster.ClusterMode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceClusterRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObClusterRepository;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.ObjectStorageSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.storage.S3AccessKey;
import com.veldevel.ocp.core.storage.S3ObjectStorageChecker;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.ObjectStorageCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.integration.model.ObjectStorageCredentialUsage;
import com.veldevel.ocp.service.integration.model.ObjectStorageIntegrationConfig;
import com.veldevel.ocp.service.integration.model.ObjectStorageResourceType;
import com.veldevel.ocp.service.integration.param.ObjectStorageIntegrationParam;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Exposes object-storage credentials as object storage integrations.
 * <p>
 * A thin facade over {@link CredentialService}: it translates
 * {@link ObjectStorageIntegrationParam} / {@link ObjectStorageIntegrationConfig}
 * to/from the corresponding credential DTOs.
 * </p>
 */
@Slf4j
@Service
public class ObjectStorageIntegrationService {

    @Autowired
    private CredentialService credentialService;

    /**
     * Used only for the name-uniqueness lookup on create; all other reads and writes of
     * credentials go through credentialService.
     */
    @Autowired
    private CredentialRepository credentialRepository;

    /**
     * Queried by credential id in both toConfig and deleteObjectStorageIntegration, so the usages
     * shown in configs match the ones that block a delete.
     */
    @Autowired
    private LogServiceClusterRepository logServiceClusterRepository;

    /**
     * Clusters from this repository count as usages only in DISTRIBUTED_SHARED_STORAGE mode, and
     * both callers apply that same filter.
     */
    @Autowired
    private ObClusterRepository obClusterRepository;

    /**
     * The credential search is restricted to OBJECT_STORAGE plus the keyword, then each entry is
     * mapped through toConfig, which issues two repository queries per credential.
     */
    public Page<ObjectStorageIntegrationConfig> listObjectStorageIntegrations(String keyword, Pageable pageable) {
        List<ObjectStorageIntegrationConfig> ossConfigs = new ArrayList<>();
        Page<Credential> credentialPage = credentialService.listCredentialsPagination(
                SearchCredentialParam.builder()
                        .resourceType(AccessTargetType.OBJECT_STORAGE)
                        .keyword(keyword)
                        .build(),
                pageable);
        for (Credential credential : credentialPage.getContent()) {
            ossConfigs.add(toConfig(credential));
        }
        // The total is taken from the credential page rather than from the mapped list, so paging
        // metadata reflects every matching credential and not just this page.
        return new PageImpl<>(ossConfigs, pageable, credentialPage.getTotalElements());
    }

    @Transactional
    public ObjectStorageIntegrationConfig createObjectStorageIntegration(ObjectStorageIntegrationParam ossConfig) {
        // A null type is rejected first, and region must be non-blank here, while
        // validateObjectStorageConfig does not check region.
        checkObjectStorageType(ossConfig.getObjectStorageType());
        ExceptionUtils.illegalArgs(StringUtils.isNotBlank(ossConfig.getRegion()),
                ErrorCodes.COMMON_ILLEGAL_ARGUMENT, "region");
        // The reserved-character check sees untrimmed values, while checkEndpointScheme trims
        // before inspecting; the values actually stored are trimmed later by toProperty.
        checkNoReservedChars(ossConfig);
        checkEndpointScheme(ossConfig.getEndpoint());

        // The credential name must be unique.
        ExceptionUtils.illegalArgs(!credentialRepository.findByNameEquals(ossConfig.getName()).isPresent(),
                ErrorCodes.INTEGRATION_OBJECT_STORAGE_NAME_EXIST, ossConfig.getName());

        CreateCredentialParam param = new CreateCredentialParam();
        param.setName(ossConfig.getName());
        param.setTargetType(AccessTargetType.OBJECT_STORAGE);
        param.setDescription(ossConfig.getDescription());
        param.setObjectStorageCredentialProperty(toProperty(ossConfig));
        // The store is requested with validate set to false; connectivity is probed through
        // validateObjectStorageConfig instead.
        param.setValidate(false);

        Credential credential = credentialService.createCredential(param);
        log.info("create object storage credential success, credential id: {}", credential.getId());
        // The result is rebuilt from the record fetched back by id, so it carries the stored
        // secret fields and the usage list rather than the request values.
        return toConfig(credentialService.getCredential(credential.getId()));
    }

    @Transactional
    public ObjectStorageIntegrationConfig updateObjectStorageIntegration(Long id,
                                                                         ObjectStorageIntegrationParam ossConfig) {
        // Only target type, description and validate are set, so name, endpoint, region and keys
        // in the request are not passed to modifyCredential.
        ModifyCredentialParam param = new ModifyCredentialParam();
        param.setTargetType(AccessTargetType.OBJECT_STORAGE);
        param.setDescription(ossConfig.getDescription());
        param.setValidate(false);

        Credential credential = credentialService.modifyCredential(id, param);
        log.info("update object storage credential success, credential id: {}", credential.getId());
        return toConfig(credentialService.getCredential(credential.getId()));
    }

    @Transactional
    public void deleteObjectStorageIntegration(Long id) {
        // Ensures the credential exists.
        credentialService.getCredential(id);

        // Refuse to delete while a log service cluster still uses this credential.
        List<LogServiceClusterEntity> logServiceUsages = logServiceClusterRepository.findByCredentialId(id);
        // Any log service cluster that references this id blocks the delete with
        // INTEGRATION_OBJECT_STORAGE_CREDENTIAL_IN_USE.
        ExceptionUtils.illegalArgs(logServiceUsages.isEmpty(),
                ErrorCodes.INTEGRATION_OBJECT_STORAGE_CREDENTIAL_IN_USE);

        // Refuse to delete while a shared-storage cluster still uses this credential.
        List<ObClusterEntity> sharedStorageUsages = obClusterRepository.findByCredentialId(id).stream()
                .filter(c -> ClusterMode.DISTRIBUTED_SHARED_STORAGE == c.getClusterMode())
                .collect(Collectors.toList());
        // Clusters in other modes that reference this id are dropped by the filter above and do
        // not block the delete.
        ExceptionUtils.illegalArgs(sharedStorageUsages.isEmpty(),
                ErrorCodes.INTEGRATION_OBJECT_STORAGE_CREDENTIAL_IN_USE);

        // Reached only after the existence check and both usage checks, all inside one
        // transaction.
        credentialService.deleteCredential(id);
        log.info("delete object storage integration success, id: {}", id);
    }

    public ValidationResult validateObjectStorageConfig(ObjectStorageIntegrationParam ossConfig) {
        ObjectStorageSecret secret;
        // With an id, the stored secret is used and every connection field in the request is
        // ignored; no local checks run on this path.
        if (ossConfig.getId() != null) {
            // Existing credential: use the stored secret.
            secret = credentialService.getCredential(ossConfig.getId()).getObjectStorageSecret();
        } else {
            // Build a transient secret directly from the request payload.
            checkObjectStorageType(ossConfig.getObjectStorageType());
            // Without an id, only the type and the endpoint form are checked; region and reserved
            // characters are not checked here as they are on create.
            checkEndpointScheme(ossConfig.getEndpoint());
            secret = ObjectStorageSecret.builder()
                    .objectStorageType(ossConfig.getObjectStorageType())
                    .endpoint(ossConfig.getEndpoint())
                    .region(ossConfig.getRegion())
                    .accessKeyId(ossConfig.getAccessKeyId())
                    .accessKeySecret(ossConfig.getAccessKeySecret())
                    .build();
        }
        return doValidate(secret);
    }

    /**
     * Builds an S3 access key from the secret and probes it; a probe that returns normally yields
     * one SUCCESS detail, while each failure is mapped to an error code.
     */
    private ValidationResult doValidate(ObjectStorageSecret secret) {
        S3AccessKey accessKey = S3AccessKey.builder()
                .region(secret.getRegion())
                .endpoint(secret.getEndpoint())
                .accessKeyId(secret.getAccessKeyId())
                .accessKeySecret(secret.getAccessKeySecret())
                .build();
        accessKey.trim();
        try {
            new S3ObjectStorageChecker(accessKey).checkConnectivity();
        } catch (AmazonS3Exception e) {
            log.warn("Failed to validate object storage, endpoint:{}", secret.getEndpoint(), e);
            // A bad key id, a signature mismatch or an invalid security code maps to
            // INTEGRATION_OBJECT_STORAGE_AKSK_INVALID. For example, an AmazonS3Exception with code
            // SignatureDoesNotMatch reports the key pair as invalid, while any other S3 error code
            // falls through to INTEGRATION_VALIDATE_FAILED.
            if ("InvalidAccessKeyId".equals(e.getErrorCode())
                    || "SignatureDoesNotMatch".equals(e.getErrorCode())
                    || "InvalidSecurity".equals(e.getErrorCode())) {
                ExceptionUtils.unExpected(false, ErrorCodes.INTEGRATION_OBJECT_STORAGE_AKSK_INVALID);
            }
            ExceptionUtils.unExpected(false, ErrorCodes.INTEGRATION_VALIDATE_FAILED);
        } catch (Exception e) {
            log.warn("Failed to validate object storage, endpoint:{}", secret.getEndpoint(), e);
            // Network errors usually arrive wrapped, so the whole cause chain is searched. A
            // client exception caused by an UnknownHostException reports the endpoint as
            // unreachable.
            if (isEndpointUnreachable(e)) {
                ExceptionUtils.unExpected(false, ErrorCodes.INTEGRATION_OBJECT_STORAGE_ENDPOINT_UNREACHABLE,
                        secret.getEndpoint());
            }
            ExceptionUtils.unExpected(false, ErrorCodes.INTEGRATION_VALIDATE_FAILED);
        }
        ValidationDetail detail = ValidationDetail.builder().connectionResult(ConnectionResult.SUCCESS).build();
        return new ValidationResult(AccessTargetType.OBJECT_STORAGE, Lists.newArrayList(detail));
    }

    /**
     * Walks from the given throwable down its getCause chain and returns true at the first
     * unknown-host, connect or socket-timeout exception; the walk stops when getCause returns
     * null.
     */
    private boolean isEndpointUnreachable(Throwable throwable) {
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof UnknownHostException
                    || current instanceof ConnectException
                    || current instanceof SocketTimeoutException) {
                return true;
            }
            current = current.getCause();
        }
        return false;
    }

    /**
     * Trims each connection field; StringUtils.trim returns null for null, so absent values stay
     * absent.
     */
    private ObjectStorageCredentialProperty toProperty(ObjectStorageIntegrationParam ossConfig) {
        return ObjectStorageCredentialProperty.builder()
                .objectStorageType(ossConfig.getObjectStorageType())
                .endpoint(StringUtils.trim(ossConfig.getEndpoint()))
                .region(StringUtils.trim(ossConfig.getRegion()))
                .accessKeyId(StringUtils.trim(ossConfig.getAccessKeyId()))
                .accessKeySecret(StringUtils.trim(ossConfig.getAccessKeySecret()))
                .build();
    }

    /**
     * accessKeySecret is never copied into the config. A credential without an object-storage
     * secret yields a config holding only id, name, description and usages.
     */
    private ObjectStorageIntegrationConfig toConfig(Credential credential) {
        ObjectStorageSecret secret = credential.getObjectStorageSecret();
        ObjectStorageIntegrationConfig.ObjectStorageIntegrationConfigBuilder builder =
                ObjectStorageIntegrationConfig.builder()
                        .id(credential.getId())
                        .name(credential.getName())
                        .description(credential.getDescription());
        if (secret != null) {
            builder.objectStorageType(secret.getObjectStorageType())
                    .endpoint(secret.getEndpoint())
                    .region(secret.getRegion())
                    .accessKeyId(secret.getAccessKeyId());
        }
        List<ObjectStorageCredentialUsage> usages = new ArrayList<>();
        // Log service clusters are added first, each as LOG_SERVICE_CLUSTER, and shared-storage
        // clusters follow them in the same list.
        logServiceClusterRepository.findByCredentialId(credential.getId()).stream()
                .map(cluster -> ObjectStorageCredentialUsage.builder()
                        .resourceId(cluster.getId())
                        .resourceName(cluster.getName())
                        .resourceType(ObjectStorageResourceType.LOG_SERVICE_CLUSTER)
                        .build())
                .forEach(usages::add);

        // Every shared-storage cluster attached to this credential counts as a usage.
        obClusterRepository.findByCredentialId(credential.getId()).stream()
                .filter(c -> ClusterMode.DISTRIBUTED_SHARED_STORAGE == c.getClusterMode())
                .map(cluster -> ObjectStorageCredentialUsage.builder()
                        .resourceId(cluster.getId())
                        .resourceName(cluster.getName())
                        .resourceType(ObjectStorageResourceType.SHARED_STORAGE_CLUSTER)
                        .build())
                .forEach(usages::add);

        builder.credentialUsages(usages);
        return builder.build();
    }

    /**
     * Only null is rejected, and that null is also passed as the message argument; any non-null
     * enum value passes.
     */
    private void checkObjectStorageType(ObjectStorageType objectStorageType) {
        ExceptionUtils.illegalArgs(objectStorageType != null,
                ErrorCodes.INTEGRATION_OBJECT_STORAGE_PROTOCOL_UNSUPPORTED, objectStorageType);
    }

    /**
     * Ensures the endpoint is a URL with an explicit http/https scheme and
     * no path component other than "/".
     * <p>
     * A blank path is accepted because {@link URI#getPath()} may return an empty
     * or {@code null} path when the endpoint has no path component at all.
     * </p>
     */
    private void checkEndpointScheme(String endpoint) {
        // Trimming means surrounding spaces do not fail the check. A null endpoint stays null and
        // fails the scheme test, because startsWithIgnoreCase returns false for null.
        String trimmed = StringUtils.trim(endpoint);
        ExceptionUtils.illegalArgs(StringUtils.startsWithIgnoreCase(trimmed, "http://")
                        || StringUtils.startsWithIgnoreCase(trimmed, "https://"),
                ErrorCodes.INTEGRATION_OBJECT_STORAGE_ENDPOINT_MISSING_SCHEME, trimmed);
        try {
            URI parsed = new URI(trimmed);
            String path = parsed.getPath();
            ExceptionUtils.illegalArgs(StringUtils.isBlank(path) || "/".equals(path),
                    ErrorCodes.INTEGRATION_OBJECT_STORAGE_ENDPOINT_WITH_PATH, trimmed);
        } catch (URISyntaxException e) {
            // Syntax errors, such as an unescaped space, are reported under the missing-scheme
            // code rather than a code of their own.
            ExceptionUtils.illegalArgs(false, ErrorCodes.INTEGRATION_OBJECT_STORAGE_ENDPOINT_MISSING_SCHEME,
                    trimmed);
        }
    }

    /**
     * Only these four connection fields are checked; name and description may contain the
     * character.
     */
    private void checkNoReservedChars(ObjectStorageIntegrationParam ossConfig) {
        checkNoReservedChar(ossConfig.getRegion(), "region");
        checkNoReservedChar(ossConfig.getEndpoint(), "endpoint");
        checkNoReservedChar(ossConfig.getAccessKeyId(), "accessKeyId");
        checkNoReservedChar(ossConfig.getAccessKeySecret(), "accessKeySecret");
    }

    private void checkNoReservedChar(String arg, String argName) {
        // Only a vertical bar anywhere in the value is rejected, and a null value passes because
        // StringUtils.contains returns false for null input.
        ExceptionUtils.illegalArgs(!StringUtils.contains(arg, "|"), ErrorCodes.COMMON_ILLEGAL_ARGUMENT, argName);
    }
}
