/*
 * Checks that the Oracle-mode tenant named in a keystore credential has a readable keystore.
 * validate decrypts the stored secret, resolves the primary cluster by name and the tenant within
 * it through the DAO managers, then asks a tenant operator for that tenant's keystore. A
 * non-Oracle tenant, or any failure inside keystoreValidate, yields a KEYSTORE_FETCH_FAILED detail
 * with a localized message naming the tenant. Lookup failures for the cluster or tenant come from
 * the DAO calls outside any try block and propagate instead of being reported.
 */
package com.veldevel.ocp.service.credential.validator;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.ConnectionResult;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.KeystoreSecret;
import com.veldevel.ocp.core.model.credential.ValidationDetail;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.database.model.ObKeystore;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.tenant.model.ObTenant;
import com.veldevel.ocp.service.credential.util.ConnectionValidationUtils;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.Collections;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class KeystoreCredentialValidator implements CredentialValidator {
    @Resource
    private ClusterDaoManager clusterDaoManager;

    @Resource
    private PropertyService propertyService;

    @Resource
    private TenantDaoManager tenantDaoManager;

    @Resource
    private UserObOperatorFactory userObOperatorFactory;

    @Override
    public ValidationResult validate(CredentialEntity credential) {
        log.info("Validating Keystore Credential {}", credential.safeGetSecret());
        String encryptedText = propertyService.nullSafeGetProperty("ocp.credential.encrypt.secret_key");
        String secretKey = Encryptors.caesarBase64().decrypt(encryptedText);
        KeystoreSecret keystoreSecret = SecretConvertor.toKeystoreSecret(credential.getSecret(), secretKey);

        // Only the primary cluster under this name is used, so the tenant must belong to that
        // cluster.
        ObClusterEntity clusterEntity = clusterDaoManager.getPrimaryCluster(
                keystoreSecret.getClusterName());
        ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(clusterEntity.getId(),
                keystoreSecret.getTenantName());
        // The target id is the tenant id, since the keystore checked belongs to that one tenant.
        ValidationDetail detail = ValidationDetail.builder().targetId(obTenantEntity.getId()).build();
        // The mode check comes first and short-circuits, so tenants in any other mode never open a
        // connection and are reported as a keystore fetch failure.
        if (TenantMode.ORACLE.equals(obTenantEntity.getMode()) && keystoreValidate(obTenantEntity)) {
            detail.setConnectionResult(ConnectionResult.SUCCESS);
        } else {
            detail.setConnectionResult(ConnectionResult.KEYSTORE_FETCH_FAILED);
            detail.setMessage(
                    ConnectionValidationUtils.i18nMsg(ConnectionResult.KEYSTORE_FETCH_FAILED,
                            obTenantEntity.getName()));
        }
        return new ValidationResult(AccessTargetType.KEYSTORE, Collections.singletonList(detail));
    }

    /**
     * Returns true only when the operator returns a non-empty keystore for the tenant. A null
     * keystore gives false, and any Throwable is logged and turned into false.
     */
    private boolean keystoreValidate(ObTenantEntity obTenantEntity) {
        log.info("Check keystore of tenant :{}", obTenantEntity.getName());
        try {
            TenantOperator tenantOperator =
                    userObOperatorFactory.createTenantOperator(obTenantEntity.getClusterId());

            // This runs inside the try, so a failure to create the operator or read the tenant
            // returns false.
            ObTenant tenant = tenantOperator.getTenant(obTenantEntity.getName());

            // The lookup uses the tenant id from the live tenant read, not the id stored in the
            // metadata entity.
            ObKeystore keystore = tenantOperator.getKeystore(tenant.getTenantId());
            return ObjectUtils.isNotEmpty(keystore);
        } catch (Throwable th) {
            log.warn("Failed to check the keystore for the Oracle tenant. tenant name:{}",
                    obTenantEntity.getName(), th);
            return false;
        }
    }
}
