/*
 * Enables tenant TDE in multi-cluster mode on top of the enabling helpers inherited from
 * EnableTenantTdeTask. run reads the TDE method from the context and loads the tenant through a
 * manager that prefers the leader, then dispatches on the method. OBCLOUD validates the KMS
 * parameters, builds external KMS info and enables KMS TDE; INTERNAL enables TDE without external
 * info. Both paths pair a parameter accessor opened on the tenant itself with a sys parameter
 * operator opened on the tenant's cluster. Rollback is prohibited, and the rollback method returns
 * the context unchanged.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.SecretKeyType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.IamOperationManager;
import com.veldevel.ocp.core.mc.operation.McObTenantOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.model.McObTenant;
import com.veldevel.ocp.core.mc.operation.model.McTenantKey;
import com.veldevel.ocp.core.metadb.repo.credential.CredentialEntity;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.SecretConvertor;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.ha.mc.McObTenantAccessorFactory;
import com.veldevel.ocp.obops.tenant.model.KmsTdeInfo;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.accessor.ParameterAccessor;
import com.veldevel.ocp.obsdk.accessor.database.model.ExternalKmsInfo;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;

import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

/**
 * Response for execute enable tenant tde task in multi cluster mode.
 */
@Slf4j
public class McEnableTenantTdeTask extends EnableTenantTdeTask {

    @Override
    public String getName() {
        return "Enable tenant tde";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    /**
     * Refusing rollback makes enabling TDE one-way for the task framework; rollback below is a
     * no-op to match.
     */
    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {
        // DO nothing
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public Context run(Context ctx) {
        SecretKeyType tdeSecretType = SecretKeyType.fromValue(ctx.get(ContextKey.TENANT_TDE_METHOD));
        McObTenant mcObTenant = getMcObTenant(ctx);
        executeMcTdeStrategy(ctx, mcObTenant, tdeSecretType);
        return ctx;
    }

    private void executeMcTdeStrategy(Context ctx, McObTenant mcObTenant, SecretKeyType tdeSecretType) {
        // Any type other than OBCLOUD or INTERNAL only logs a warning, so the task completes
        // without enabling anything.
        switch (tdeSecretType) {
            case OBCLOUD:
                enableMcKmsTde(ctx, tdeSecretType, mcObTenant);
                break;
            case INTERNAL:
                enableMcInternalTde(tdeSecretType, mcObTenant);
                break;
            default:
                log.warn("Unsupported TDE secret type: {}", tdeSecretType);
        }
    }

    private void enableMcKmsTde(Context ctx, SecretKeyType secretKeyType, McObTenant mcObTenant) {
        // Validate KMS parameters at the beginning
        validateKmsParameters(ctx, mcObTenant.getTenantId());
        log.info("Executing MC KMS TDE strategy for tenant: {}", mcObTenant.getTenantName());

        // The tenant-level accessor comes from the tenant accessor factory by OCP cluster and
        // tenant id, while the sys operator is created from the cluster name alone.
        ParameterAccessor tenantParameterAccessor = getParameterAccessor(mcObTenant);
        ObOperator sysParameterOperator =
                BeanUtils.getBean(McObClusterOperatorFactory.class).createObOperator(mcObTenant.getClusterName());
        ExternalKmsInfo externalKmsInfo = getExternalKmsInfo(ctx, mcObTenant);
        enableKmsTdeWithExternalInfo(sysParameterOperator.parameter(), tenantParameterAccessor, secretKeyType,
                mcObTenant.getTenantName(), externalKmsInfo, mcObTenant.getObTenantId());
    }

    private void enableMcInternalTde(SecretKeyType secretKeyType, McObTenant mcObTenant) {
        log.info("Executing MC Internal TDE strategy for tenant: {}", mcObTenant.getTenantName());

        ParameterAccessor parameterAccessor = getParameterAccessor(mcObTenant);

        ObOperator sysParameterOperator =
                BeanUtils.getBean(McObClusterOperatorFactory.class).createObOperator(mcObTenant.getClusterName());
        // For internal encryption, no external kms info needed
        enableInternalTdeWithInfo(sysParameterOperator.parameter(), parameterAccessor, secretKeyType,
                mcObTenant.getTenantName(), mcObTenant.getObTenantId());
    }

    private ParameterAccessor getParameterAccessor(McObTenant mcObTenant) {
        McObTenantAccessorFactory mcObTenantAccessorFactory = BeanUtils.getBean(McObTenantAccessorFactory.class);
        ObAccessor obAccessor =
                mcObTenantAccessorFactory.createObAccessor(mcObTenant.getOcpClusterId(), mcObTenant.getTenantId());
        return obAccessor.parameter();
    }

    /**
     * Builds external KMS info along one of two paths: from a stored credential when the context
     * carries a current KMS host, or from the primary tenant's external_kms_info parameter
     * otherwise. Both paths need two secret keys fetched from the root OCP cluster's IAM manager,
     * and a null for either one fails with KMS_GET_REMOTE_CALL_ENCRYPT_SECRET_KEY_FAILED.
     */
    private ExternalKmsInfo getExternalKmsInfo(Context ctx, McObTenant mcObTenant) {
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getMcObTenantOperationManagerPreferLeader();
        // Fetch secret key fields from root primary ocp cluster
        Long primaryOcpClusterId = mcObTenant.getPrimaryTenantOcpClusterId() != null ?
                mcObTenant.getPrimaryTenantOcpClusterId() : mcObTenant.getOcpClusterId();
        Long rootOcpClusterIdForKey = getRootOcpClusterId(mcObTenant, mcObTenantOperationManager);
        IamOperationManager iamOperationManager = OcpMultiClusterOperationManagers.getIamOperationManager(rootOcpClusterIdForKey);
        log.info("Accessing kms secretKey from remote root ocp cluster {}", rootOcpClusterIdForKey);
        String obKmsSecretKey = iamOperationManager.getKmsEncryptedSecretKey();
        String kmsSecretKey = iamOperationManager.getCredentialSecretKey();
        ExceptionUtils.require(Objects.nonNull(kmsSecretKey), ErrorCodes.KMS_GET_REMOTE_CALL_ENCRYPT_SECRET_KEY_FAILED);
        ExceptionUtils.require(Objects.nonNull(obKmsSecretKey),
                ErrorCodes.KMS_GET_REMOTE_CALL_ENCRYPT_SECRET_KEY_FAILED);
        log.info("Generated external_kms_info for tenant {} from primary cluster {} (root cluster: {})",
                mcObTenant.getTenantName(), primaryOcpClusterId, rootOcpClusterIdForKey);
        // Credential path: the credential id from the context must resolve to at least one entity
        // with a non-null secret, otherwise the task fails with KMS_CREDENTIAL_NOT_FOUND_BY_ID.
        // Only the first entity is used, and its secret is converted with the credential secret
        // key.
        if (ctx.contains(ContextKey.CURRENT_OCP_KMS_HOST)) {
            Long kmsCredentialId = ctx.getLong(ContextKey.KMS_CREDENTIAL_ID);
            List<CredentialEntity> credentialEntity = iamOperationManager.getCredentialById(kmsCredentialId);
            ExceptionUtils.require(!credentialEntity.isEmpty() && credentialEntity.get(0).getSecret() != null,
                    ErrorCodes.KMS_CREDENTIAL_NOT_FOUND_BY_ID, kmsCredentialId);
            KmsSecret kmsSecret = SecretConvertor.toKmsSecret(credentialEntity.get(0).getSecret(), kmsSecretKey);
            KmsTdeInfo kmsTdeInfo = buildKmsTdeInfoFromKmsSecret(kmsSecret);
            // create external_kms_info for ob according to task context
            String kmsHost = ctx.get(ContextKey.CURRENT_OCP_KMS_HOST);
            // The KMS host comes from the context, not from the stored credential, and is combined
            // with the converted secret and the obKms key.
            return generateExternalKmsInfo(kmsTdeInfo, obKmsSecretKey, kmsHost);
        }
        // get external_kms_info from primary tenant
        Long primaryTenantId = mcObTenant.getPrimaryTenantId() != null ?
                mcObTenant.getPrimaryTenantId() : mcObTenant.getTenantId();
        McObTenant mcObPrimaryTenant = mcObTenantOperationManager.getMcObTenant(primaryOcpClusterId, primaryTenantId);
        ObOperator sysPrimaryParameterOperator =
                BeanUtils.getBean(McObClusterOperatorFactory.class).createObOperator(
                        mcObPrimaryTenant.getClusterName());
        List<ObTenantParameter> primaryTenantParameters = sysPrimaryParameterOperator.parameter()
                .listTenantParameters(mcObPrimaryTenant.getObTenantId(), "external_kms_info");
        // Only the first returned parameter row is read; a null or empty value fails with
        // KMS_PRIMARY_TENANT_TDE_KMS_INFO_NOT_SET.
        String primaryTenantExternalKmsInfoJson = primaryTenantParameters.get(0).getValue();
        ExceptionUtils.require(!StringUtils.isEmpty(primaryTenantExternalKmsInfoJson),
                ErrorCodes.KMS_PRIMARY_TENANT_TDE_KMS_INFO_NOT_SET);
        // The primary's JSON is handed, together with the obKms key from the root cluster, to the
        // inherited getStandbyExternalKmsInfo.
        return getStandbyExternalKmsInfo(primaryTenantExternalKmsInfoJson, obKmsSecretKey);
    }

    /**
     * Picks the OCP cluster whose IAM manager holds the KMS keys. A tenant without a primary OCP
     * cluster is its own root; otherwise the root primary tenant is found by cluster name and
     * tenant id, and its OCP cluster is used. Example: a tenant with no primary OCP cluster and
     * OCP cluster id 5 returns 5.
     */
    private Long getRootOcpClusterId(McObTenant mcObTenant, McObTenantOperationManager tenantOperationManager) {
        Long targetOcpClusterId;
        if (mcObTenant.getPrimaryTenantOcpClusterId() == null) {
            targetOcpClusterId = mcObTenant.getOcpClusterId();
        } else {
            McObTenant mcRootPrimaryTenant = tenantOperationManager.findRootPrimaryTenant(
                    mcObTenant.getClusterName(), mcObTenant.getTenantId());
            targetOcpClusterId = mcRootPrimaryTenant.getOcpClusterId();
        }
        return targetOcpClusterId;
    }

    private McObTenant getMcObTenant(Context context) {
        // The tenant key may come from MC_TENANT_KEY_ID or MC_ENABLE_TDE_TENANT_KEYS. Unlike the
        // service-name tasks, which require the leader manager, this lookup uses the prefer-leader
        // manager.
        String mcTenantKeyStr = ContextUtils.get(context, ContextKey.MC_TENANT_KEY_ID,
                ContextKey.MC_ENABLE_TDE_TENANT_KEYS);
        McTenantKey mcTenantKey = JsonUtils.fromJson(mcTenantKeyStr, McTenantKey.class);
        McObTenantOperationManager mcObTenantOperationManager =
                OcpMultiClusterOperationManagers.getMcObTenantOperationManagerPreferLeader();
        return mcObTenantOperationManager.getMcObTenant(mcTenantKey.getOcpClusterId(), mcTenantKey.getTenantId());
    }
}
