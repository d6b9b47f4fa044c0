/*
 * Turns on TDE for one tenant by setting its tde_method parameter and, for the OBCLOUD key type,
 * its external_kms_info parameter as well. run reads the tenant id and key type from the context,
 * loads the tenant and dispatches on the type; other types are logged and skipped. The KMS info is
 * built from a KMS credential when the context names a KMS host, and otherwise from the primary
 * tenant's external_kms_info with a freshly derived secret. Each parameter is written through the
 * tenant's accessor and awaited through its cluster's sys operator within one shared 280-second
 * budget. Rollback is prohibited and does nothing.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.tenant.SecretKeyType;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantOverview;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.KmsSecret;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.obops.tenant.model.KmsTdeInfo;
import com.veldevel.ocp.obsdk.accessor.ParameterAccessor;
import com.veldevel.ocp.obsdk.accessor.database.model.ExternalKmsInfo;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class EnableTenantTdeTask extends TenantOperationTaskHandler implements Subtask {
    /**
     * Tenant parameter names set by this task; EXTERNAL_KMS_INFO_PARAM is also read from the
     * primary tenant in the standby path.
     */
    private static final String TDE_METHOD_PARAM = "tde_method";
    protected static final String EXTERNAL_KMS_INFO_PARAM = "external_kms_info";
    /**
     * Bounds the parameter waits of one run. The KMS path waits twice and shares this bound.
     */
    private static final Duration PARAMETER_SET_TIMEOUT = Duration.ofSeconds(280);

    @Override
    public String getName() {
        return "Enable tenant tde";
    }

    @Override
    public int getDefaultTimeout() {
        // The 300 returned here stays above the 280-second PARAMETER_SET_TIMEOUT that bounds this
        // run's parameter waits.
        return 300;
    }

    @Override
    public Context rollback(Context ctx) {
        // currently not support rollback
        return ctx;
    }

    @Override
    public void cancel() {
        // now do nothing
    }

    @Override
    public boolean prohibitRollback() {
        // Rollback undoes nothing, so a tde_method already set stays set if the external_kms_info
        // step later fails.
        return true;
    }

    @Override
    public Context run(Context ctx) {
        log.info("Starting enable tenant TDE task");
        Long tenantId =
            ContextUtils.getLongValue(ctx, ContextKey.TENANT_ID, ContextKey.ENABLE_TDE_TENANT_IDS);
        // The context string is mapped to a SecretKeyType; only OBCLOUD and INTERNAL lead to
        // parameter changes.
        SecretKeyType tdeSecretType = SecretKeyType.fromValue(ctx.get(ContextKey.TENANT_TDE_METHOD));
        ObTenantOverview tenant = Beans.tenantDaoManager().nullSafeGetById(tenantId);

        // Execute TDE strategy based on secret type
        executeTdeStrategy(ctx, tenant, tdeSecretType);

        log.info("Enable tenant TDE task completed successfully for tenant: {}", tenantId);
        return ctx;
    }

    // Strategy pattern: Execute TDE strategy based on secret type
    private void executeTdeStrategy(Context ctx, ObTenantOverview tenant,
        SecretKeyType tdeSecretType) {
        // A null type throws NullPointerException at this switch; the default branch returns
        // without setting anything, and run still logs success.
        switch (tdeSecretType) {
            case OBCLOUD:
                enableKmsTde(ctx, tdeSecretType, tenant);
                break;
            case INTERNAL:
                enableInternalTde(ctx, tdeSecretType, tenant);
                break;
            default:
                // only internal and kms tde are enabled here, other types are skipped
                log.info("Unsupported TDE secret type: {}, skipping TDE enable",
                    tdeSecretType.getValue());
                break;
        }
    }

    private void enableKmsTde(Context ctx, SecretKeyType secretKeyType, ObTenantOverview tenant) {
        log.info("Executing KMS TDE strategy");
        // Writes go through the tenant's own accessor, while waits use the sys parameter operator
        // of the tenant's cluster.
        ParameterAccessor tenantParameterAccessor =
            Beans.obAccessorFactory().createObAccessor(tenant.getId()).parameter();
        ParameterOperator sysParameterOperator =
            Beans.systemObOperatorFactory().createParameterOperator(tenant.getClusterId());

        // Validate KMS parameters for this tenant
        validateKmsParameters(ctx, tenant.getId());
        // This property, not the credential key checked in validateKmsParameters, is the key used
        // to derive the access key secret.
        String secretKey =
            Beans.propertyService().getProperty("ocp.kms.tde.encrypt.secret-key");

        ExternalKmsInfo externalKmsInfo;

        // The presence of the KMS host key selects the source: a stored credential, or else the
        // primary tenant's parameter.
        if (ctx.contains(ContextKey.CURRENT_OCP_KMS_HOST)) {
            // if the KMS host is given, generate the externalKmsInfo for this tenant from its credential
            Long kmsCredentialId = ctx.getLong(ContextKey.KMS_CREDENTIAL_ID);
            Credential credential = Beans.credentialService().getCredential(kmsCredentialId);
            // A credential without a KMS secret fails with KMS_CREDENTIAL_NOT_FOUND_BY_ID.
            ExceptionUtils.require(credential.getKmsSecret() != null,
                ErrorCodes.KMS_CREDENTIAL_NOT_FOUND_BY_ID, kmsCredentialId);
            KmsSecret kmsSecret = credential.getKmsSecret();

            String kmsHost = ctx.get(ContextKey.CURRENT_OCP_KMS_HOST);
            KmsTdeInfo kmsTdeInfo = buildKmsTdeInfoFromKmsSecret(kmsSecret);
            // The credential's KMS fields are copied into a KmsTdeInfo and then turned into keys
            // tied to this KMS host.
            externalKmsInfo = generateExternalKmsInfo(kmsTdeInfo, secretKey, kmsHost);
        } else {
            // otherwise, generate the tde info from the primary tenant
            Long primaryTenantId = tenant.getPrimaryTenantId();
            // The primary tenant's parameter is read through the sys operator of the primary
            // tenant's own cluster, not this tenant's.
            ObTenantOverview primaryTenant =
                Beans.tenantDaoManager().nullSafeGetById(primaryTenantId);
            ParameterOperator sysPrimaryTenantParameterOperator =
                Beans.systemObOperatorFactory()
                    .createParameterOperator(primaryTenant.getClusterId());
            List<ObTenantParameter> primaryTenantParameters =
                sysPrimaryTenantParameterOperator.listTenantParameters(
                    primaryTenant.getObTenantId(), EXTERNAL_KMS_INFO_PARAM);
            // Only the first listed row is read; an empty list throws IndexOutOfBoundsException
            // before the emptiness check below.
            String primaryTenantExternalKmsInfoJson = primaryTenantParameters.get(0).getValue();
            ExceptionUtils.require(!StringUtils.isEmpty(primaryTenantExternalKmsInfoJson),
                ErrorCodes.KMS_PRIMARY_TENANT_TDE_KMS_INFO_NOT_SET);
            // The standby keeps the primary's KMS host, access key id and CMK id, replacing only
            // the access key secret.
            externalKmsInfo =
                getStandbyExternalKmsInfo(primaryTenantExternalKmsInfoJson, secretKey);
        }

        log.info("Generated external_kms_info for tenant: {}", tenant.getName());

        // Enable KMS TDE
        enableKmsTdeWithExternalInfo(sysParameterOperator, tenantParameterAccessor, secretKeyType,
            tenant.getName(), externalKmsInfo, tenant.getObTenantId());
    }

    private void enableInternalTde(Context ctx, SecretKeyType secretKeyType,
        ObTenantOverview tenant) {
        log.info("Executing Internal TDE strategy");
        ParameterAccessor tenantParameterAccessor =
            Beans.obAccessorFactory().createObAccessor(tenant.getId()).parameter();
        ParameterOperator sysParameterOperator =
            Beans.systemObOperatorFactory().createParameterOperator(tenant.getClusterId());
        // Enable Internal TDE
        enableInternalTdeWithInfo(sysParameterOperator, tenantParameterAccessor, secretKeyType,
            tenant.getName(), tenant.getObTenantId());
    }

    /**
     * Checks nothing when the context has no KMS host; otherwise requires a non-empty credential
     * encryption key and a non-null host value, failing with the matching error code.
     */
    public void validateKmsParameters(Context ctx, Long tenantId) {
        if (!ctx.contains(ContextKey.CURRENT_OCP_KMS_HOST)) {
            return;
        }
        // The OCP credential encryption key and the KMS host must be set.
        String secretKey =
            Beans.propertyService().getProperty("ocp.credential.encrypt.secret_key");
        ExceptionUtils.require(!StringUtils.isEmpty(secretKey),
            ErrorCodes.KMS_GET_SECRET_KEY_ENCRYPT_FAILED);

        String kmsHost = ContextUtils.getContextValue(ctx, ContextKey.CURRENT_OCP_KMS_HOST);
        ExceptionUtils.require(kmsHost != null, ErrorCodes.OCP_KMS_HOST_NOT_FOUND, tenantId);
    }

    public void enableKmsTdeWithExternalInfo(ParameterOperator sysParameterOperator,
        ParameterAccessor parameterAccessor, SecretKeyType secretKeyType, String tenantName,
        ExternalKmsInfo externalKmsInfo, Long obTenantId) {
        // The start time is taken before the first wait so both waits draw on one
        // PARAMETER_SET_TIMEOUT.
        Instant start = Instant.now();
        setParameterAndWait(sysParameterOperator, parameterAccessor, TDE_METHOD_PARAM,
            secretKeyType.getValue(), obTenantId);
        log.info("Tenant {} set tde_method for kms to {} success", tenantName,
            secretKeyType.getValue());
        String externalKmsInfoJson = JsonUtils.toJsonString(externalKmsInfo);
        // Example: if setting tde_method took 100 seconds, external_kms_info gets 180; after 300
        // seconds the negative remainder is clamped to zero.
        Duration remaining = PARAMETER_SET_TIMEOUT.minus(Duration.between(start, Instant.now()));
        setParameterAndWait(sysParameterOperator, parameterAccessor, EXTERNAL_KMS_INFO_PARAM,
            externalKmsInfoJson, obTenantId, remaining.isNegative() ? Duration.ZERO : remaining);
        log.info("Tenant {} enabled KMS TDE with method: {}", tenantName, secretKeyType.getValue());
    }

    // Internal TDE specific execution
    protected void enableInternalTdeWithInfo(ParameterOperator sysParameterOperator,
        ParameterAccessor parameterAccessor, SecretKeyType secretKeyType, String tenantName,
        Long obTenantId) {
        // The internal path sets one parameter, so its wait gets the full timeout.
        setParameterAndWait(sysParameterOperator, parameterAccessor, TDE_METHOD_PARAM,
            secretKeyType.getValue(), obTenantId);
        log.info("Tenant {} enabled internal TDE with method: {}", tenantName, secretKeyType);
    }

    /**
     * The access key id is derived from provider, endpoint, region, CMK id and secret version, and
     * the secret from that id plus secretKey; the CMK id is also stored as tdeCmkId.
     */
    public ExternalKmsInfo generateExternalKmsInfo(KmsTdeInfo kmsTdeInfo, String secretKey,
        String kmsHost) {
        // Generate external KMS information
        String accessKeyId = KmsKeyUtils.generateKmsAK(kmsTdeInfo.getKmsProvider(),
            kmsTdeInfo.getEndpoint(), kmsTdeInfo.getRegion(), kmsTdeInfo.getCmkId(),
            kmsTdeInfo.getAccessKeySecretVersion());
        String accessKeySecret = KmsKeyUtils.generateKmsSK(accessKeyId, secretKey);

        return ExternalKmsInfo.builder().kmsHost(kmsHost).accessKeyId(accessKeyId)
            .accessKeySecret(accessKeySecret).tdeCmkId(kmsTdeInfo.getCmkId()).build();
    }

    /**
     * Copies the five KMS fields, taking the endpoint from getKmsEndpoint.
     */
    public KmsTdeInfo buildKmsTdeInfoFromKmsSecret(KmsSecret kmsSecret) {
        KmsTdeInfo kmsTdeInfo = new KmsTdeInfo();
        kmsTdeInfo.setCmkId(kmsSecret.getCmkId());
        kmsTdeInfo.setKmsProvider(kmsSecret.getKmsProvider());
        kmsTdeInfo.setEndpoint(kmsSecret.getKmsEndpoint());
        kmsTdeInfo.setRegion(kmsSecret.getRegion());
        kmsTdeInfo.setAccessKeySecretVersion(kmsSecret.getAccessKeySecretVersion());
        return kmsTdeInfo;
    }

    /**
     * Parses the primary's external_kms_info JSON and overwrites only its access key secret,
     * derived from its access key id and the given key.
     */
    public ExternalKmsInfo getStandbyExternalKmsInfo(String externalKmsInfoJson,
        String kmsEncryptedSecretKey) {
        ExternalKmsInfo primaryExternalKmsInfo =
            JsonUtils.fromJson(externalKmsInfoJson, ExternalKmsInfo.class);
        primaryExternalKmsInfo
            .setAccessKeySecret(KmsKeyUtils.generateKmsSK(primaryExternalKmsInfo.getAccessKeyId(),
                kmsEncryptedSecretKey));
        return primaryExternalKmsInfo;
    }

    /**
     * Callers that set a single parameter wait up to the full PARAMETER_SET_TIMEOUT.
     */
    private void setParameterAndWait(ParameterOperator sysParameterOperator,
        ParameterAccessor parameterAccessor, String name, String value, Long obTenantId) {
        setParameterAndWait(sysParameterOperator, parameterAccessor, name, value, obTenantId,
            PARAMETER_SET_TIMEOUT);
    }

    private void setParameterAndWait(ParameterOperator sysParameterOperator,
        ParameterAccessor parameterAccessor, String name, String value, Long obTenantId,
        Duration timeout) {
        // Written through the tenant's own accessor, then awaited through the cluster's sys
        // parameter operator. The wait is bounded by the given timeout.
        parameterAccessor.setParameter(SetObParameter.builder().name(name).value(value).build());
        waitParameterSetFinish(sysParameterOperator, name, value, timeout, obTenantId);
    }
}
