/*
 * Declares the credential operations callers use: paged and unpaged listing, lookup by id, Ob and
 * Odp password retrieval, single or batch validation, create, replace, modify and delete, binding
 * credentials to resource ids, export as a Spring Resource, import from an uploaded multipart
 * file, and two operations taking secret key strings.
 */
package com.veldevel.ocp.service.credential;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateResult;
import com.veldevel.ocp.core.model.credential.MetricOnlyConfig;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.service.credential.param.BatchValidateCredentialParam;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.DeleteCredentialParam;
import com.veldevel.ocp.service.credential.param.ExportCredentialParam;
import com.veldevel.ocp.service.credential.param.ModifyCredentialParam;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;

import java.util.List;

import org.springframework.core.io.Resource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.multipart.MultipartFile;

public interface CredentialService {

    /**
     * Only this variant takes a Pageable; the listCredentials overloads below return whole lists.
     */
    Page<Credential> listCredentialsPagination(SearchCredentialParam param, Pageable pageable);

    List<Credential> listCredentials(SearchCredentialParam param);

    List<Credential> listCredentials(AccessTargetType targetType);

    /**
     * Same as the overload above but also takes a list of resource ids.
     */
    List<Credential> listCredentials(AccessTargetType targetType, List<Long> resourceIds);

    Credential getCredential(Long id);

    String acquireObPassword(String tenantName, String clusterName, String username);

    /**
     * Unlike the overload above, names the target by a Long id in place of a cluster name.
     */
    String acquireObPassword(Long id, String tenantName, String username);

    String acquireOdpPassword(String clusterName);

    /**
     * Returns a list of strings rather than the single String the acquire methods return.
     */
    List<String> findAllObJdbcPasswords(String tenantName, String clusterName, String username);

    ValidationResult validateCredential(ValidateCredentialParam param);

    /**
     * Returns a list of results for one batch param, where validateCredential returns a single
     * result.
     */
    List<ValidationResult> batchValidateCredential(BatchValidateCredentialParam param);

    Credential createCredential(CreateCredentialParam param);

    Credential createOrReplaceCredential(CreateCredentialParam param);

    Credential modifyCredential(Long id, ModifyCredentialParam param);

    void batchDeleteCredential(DeleteCredentialParam param);

    void deleteCredential(Long id);

    void deleteCredentialAccessByResourceIdIn(AccessTargetType resourceType, List<Long> resourceIds);

    void bindCredentialAndResources(Long credentialId, List<Long> resourceIds);

    void unbindCredentialAndResources(Long credentialId, List<Long> resourceIds);

    Resource exportCredentials(ExportCredentialParam param);

    CredentialValidateResult importCredentialPreCheck(String credentialTypeStr, MultipartFile file);

    /**
     * Takes the same type string and file as importCredentialPreCheck plus a list of resource ids,
     * and returns the same result type.
     */
    CredentialValidateResult importCredential(String credentialTypeStr, List<Long> resourceIds, MultipartFile file);

    /**
     * Takes both the old and the new secret key as plain strings.
     */
    void recalculateCredentials(String oldSecretKey, String newSecretKey);

    void updateEncryptSecretKey(String secretKey);

    MetricOnlyConfig searchMetricOnlyConfig();

}
