/*
 * Validates one keystore credential row from a batch, as the Callable that
 * CredentialValidateExecutor runs on its pool. It resolves the primary cluster and tenant named in
 * the secret and runs the stored-credential validation through CredentialService. It records the
 * outcome and the resolved ids on a CredentialValidateItem tagged with the row number. Last, it
 * records whether a credential for the same cluster and tenant is already saved. A missing cluster
 * or tenant is reported on the item as invalid with a localized message rather than thrown.
 */
package com.veldevel.ocp.service.credential.validator;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCode;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.i18n.I18nService;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateItem;
import com.veldevel.ocp.core.model.credential.KeystoreSecret;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.KeystoreCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class KeystoreValidateExecutor implements Callable<CredentialValidateItem> {
    private final Credential credential;
    private final Long lineNum;

    private final String clusterName;

    private final String tenantName;

    private final String keystore;

    private final String password;

    public KeystoreValidateExecutor(Credential credential, Long lineNum) {
        this.credential = credential;
        this.lineNum = lineNum;
        // The secret's fields are read once here; a credential without a keystore secret fails
        // with a NullPointerException in the constructor, before the task is ever submitted.
        KeystoreSecret keystoreSecret = credential.getKeystoreSecret();
        this.clusterName = keystoreSecret.getClusterName();
        this.tenantName = keystoreSecret.getTenantName();
        this.keystore = keystoreSecret.getKeystore();
        this.password = keystoreSecret.getPassword();
    }

    @Override
    public CredentialValidateItem call() {
        CredentialValidateItem validateItem = CredentialValidateItem.fromCredential(credential);
        validateItem.setNumber(lineNum);
        validateKeystore(validateItem);

        // Runs after validateKeystore and overwrites the exists flag it may have set to false, so
        // the final exists value always reflects the saved-credential search.
        validateNameExists(validateItem);

        return validateItem;
    }

    private void validateKeystore(CredentialValidateItem validateItem) {
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        // 获取 cluster
        ObClusterEntity obClusterEntity;
        try {
            // Only NotFoundException is treated as a missing cluster; any other exception escapes
            // call and makes CredentialValidateExecutor.await cancel the whole batch.
            obClusterEntity = clusterDaoManager.getPrimaryCluster(this.clusterName);
        } catch (NotFoundException ex) {
            log.warn(
                    "Primary cluster not found when validating keystore credential, clusterName:{}, reason:{}",
                    this.clusterName, ex.getMessage());
            obClusterEntity = null;
        }

        // Covers both a caught NotFoundException and a null returned by the lookup.
        if (obClusterEntity == null) {
            validateItem.setValid(false);
            validateItem.setExists(false);
            String clusterName1 = validateItem.getKeystoreSecret().getClusterName();
            String message = i18nMessage(ErrorCodes.OB_CLUSTER_NAME_NOT_FOUND, clusterName1);
            validateItem.setValidationInfo(message);
            return;
        }

        ObTenantEntity tenant = findTenant(obClusterEntity);

        if (tenant == null) {
            validateItem.setValid(false);
            validateItem.setExists(false);
            KeystoreSecret keystoreSecret = validateItem.getKeystoreSecret();
            String message = i18nMessage(ErrorCodes.OB_TENANT_NAME_NOT_FOUND,
                    keystoreSecret.getClusterName(), keystoreSecret.getTenantName());
            validateItem.setValidationInfo(message);
            return;
        }

        // validate keystore
        validateCredential(validateItem, tenant);

    }

    /**
     * Searches saved credentials by this row's cluster and tenant names; only presence matters, so
     * one match or several both give true.
     */
    private void validateNameExists(CredentialValidateItem validateItem) {
        CredentialService credentialService = Beans.credentialService();
        SearchCredentialParam param = SearchCredentialParam.keystore(clusterName, tenantName);
        Optional<Credential> credentialOptional =
                credentialService.listCredentials(param).stream().findFirst();
        validateItem.setExists(credentialOptional.isPresent());
    }


    /**
     * Searches only the tenants already attached to the cluster entity, by exact case-sensitive
     * name, taking the first match. A null or empty list, or no match, returns null, and the
     * caller then reports the tenant as not found.
     */
    private ObTenantEntity findTenant(ObClusterEntity obClusterEntity) {
        List<ObTenantEntity> tenants = obClusterEntity.getTenants();
        if (CollectionUtils.isEmpty(tenants)) {
            return null;
        }
        return tenants.stream().filter(t -> tenantName.equals(t.getName())).findFirst().orElse(null);
    }

    private void validateCredential(CredentialValidateItem validateItem,
            ObTenantEntity tenant) {
        ValidateCredentialParam param = getValidateCredentialParam(tenant);
        ValidationResult validationResult = Beans.credentialService().validateCredential(param);
        // The row is valid only when the validation reports zero failures; a single failed detail
        // makes it invalid.
        validateItem.setValid(validationResult.getNumberOfFailure() == 0);

        KeystoreSecret keystoreSecret = credential.getKeystoreSecret();
        // The resolved ids are written into the credential's own secret object, which is then set
        // on the item, so the caller receives ids that the imported row did not carry.
        keystoreSecret.setClusterId(tenant.getClusterId());
        keystoreSecret.setTenantId(tenant.getId());
        validateItem.setKeystoreSecret(credential.getKeystoreSecret());
    }

    @NotNull
    private ValidateCredentialParam getValidateCredentialParam(ObTenantEntity tenant) {
        ValidateCredentialParam param = new ValidateCredentialParam();
        param.setTargetType(AccessTargetType.KEYSTORE);
        KeystoreCredentialProperty property = new KeystoreCredentialProperty();
        property.setClusterId(tenant.getClusterId());
        property.setTenantId(tenant.getId());
        property.setClusterName(clusterName);
        property.setTenantName(tenantName);
        property.setKeystore(keystore);
        property.setPassword(password);
        param.setKeystoreCredentialProperty(property);
        return param;
    }

    /**
     * Fetches the I18nService bean on each call. The message is built on the pool thread, so its
     * language depends on the locale that the LocaleDecorator carried into this task.
     */
    private static String i18nMessage(ErrorCode code, Object... args) {
        I18nService i18nService = BeanUtils.getBean(I18nService.class);
        return i18nService.getLocalizedMessage(code, args);
    }
}
