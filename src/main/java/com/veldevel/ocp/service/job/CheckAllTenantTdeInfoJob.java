/*
 * Publishes two health metrics for each tenant whose transparent data encryption uses an external
 * KMS. run narrows the given clusters to primary tenants on supported OB versions. For each
 * cluster it reads the tde_method parameter and keeps tenants whose value equals
 * SecretKeyType.OBCLOUD, then reads external_kms_info once for the whole cluster.
 * checkTenantTdeInfo parses each tenant's JSON, compares its KMS host with the OCP address, and
 * asks checkExternalKmsInfoExists whether a stored KMS credential with a secret matches.
 * publishMetric emits each result, with 0 for a passed check and 1 for a failed one.
 */
package com.veldevel.ocp.service.job;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.tenant.SecretKeyType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverviewEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.kms.KmsAKInfo;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.util.KmsKeyUtils;
import com.veldevel.ocp.monitor.model.metric.Metric;
import com.veldevel.ocp.monitor.model.metric.MetricLine;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.database.model.ExternalKmsInfo;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObTenantParameter;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantRole;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * ================================================================
 * CheckAllTenantTdeInfoJob
 *
 * @Description  check all tenant tde info status
 *
 * ================================================================
 */
@Slf4j
public class CheckAllTenantTdeInfoJob {

    /**
     * Metric value 0 means the tenant's configured KMS host equals this OCP's address; 1 means it
     * differs or is missing.
     */
    private static final String OB_TENANT_TDE_KMS_HOST_MATCH_STATUS_METRIC =
            "ob_tenant_tde_kms_host_match_status";
    /**
     * Metric value 0 means a stored KMS credential holding a secret matches the tenant's CMK and
     * access key; 1 means none was found.
     */
    private static final String OB_TENANT_KMS_CMK_INFO_EXIST_STATUS_METRIC =
            "ob_tenant_kms_cmk_info_exist_status";
    /**
     * These are tenant parameter names passed to ParameterOperator.listTenantParameters; the
     * returned rows are matched to tenants by tenant name.
     */
    public static final String TDE_METHOD = "tde_method";
    public static final String EXTERNAL_KMS_INFO = "external_kms_info";

    public String getName() {
        return "Check all tenant tde info status";
    }

    /**
     * Runs in two passes. The first reads only the metadb to find candidate tenants. The second
     * queries each OB cluster, so clusters without candidates never get a ParameterOperator.
     * Cluster order follows HashMap iteration and is unspecified.
     */
    public void run(List<ObClusterOverviewEntity> clusterList) {
        log.info("Begin to check all tenant TDE info status");

        TenantDaoManager tenantDaoManager = Beans.tenantDaoManager();
        PropertyManager propertyManager = Beans.propertyManager();
        CredentialService credentialService = Beans.credentialService();
        Map<Long, List<ObTenantEntity>> clusterId2TenantEntityMap = new HashMap<>();
        for (ObClusterOverviewEntity cluster : clusterList) {
            List<ObTenantEntity> tenantList = tenantDaoManager.listTenant(cluster.getId());
            // A tenant is kept only if its cluster's OB version is supported and its role is
            // PRIMARY; a cluster left with no such tenant is not added to the map.
            List<ObTenantEntity> kmsTenants = tenantList.stream()
                    .filter(this::matchVersion)
                    .filter(this::matchRole)
                    .toList();
            if (!kmsTenants.isEmpty()) {
                clusterId2TenantEntityMap.put(cluster.getId(), kmsTenants);
            }
        }
        for (Map.Entry<Long, List<ObTenantEntity>> entry : clusterId2TenantEntityMap.entrySet()) {
            Long clusterId = entry.getKey();
            // The try covers the whole cluster, so a failing parameter query logs a warning and
            // moves on to the next cluster without publishing anything for this one.
            try {
                List<ObTenantEntity> obTenantEntities = entry.getValue();
                log.info("Check TDE info for primary tenants with supported OB version, clusterId={}, tenantCount={}",
                        clusterId, obTenantEntities.size());

                ParameterOperator parameterOperator = Beans.systemObOperatorFactory().createParameterOperator(clusterId);
                // Batch query tde_method
                List<ObTenantParameter> tdeMethodParams =
                        parameterOperator.listTenantParameters(TDE_METHOD);
                // The query returns rows for every tenant of the cluster; grouping them by tenant
                // name lets each candidate look up its own rows, and tenants with no rows are
                // dropped by the filter below.
                Map<String, List<ObTenantParameter>> tdeMethodMap = tdeMethodParams.stream()
                        .collect(Collectors.groupingBy(ObTenantParameter::getTenantName));

                // Keep only KMS TDE tenants
                List<ObTenantEntity> kmsTdeObTenantEntities = obTenantEntities.stream()
                        .filter(tenantEntity -> {
                            List<ObTenantParameter> params = tdeMethodMap.get(tenantEntity.getName());
                            // Only the first row's value is compared, so when a tenant has several
                            // rows the others are ignored.
                            return params != null && !params.isEmpty() &&
                                    SecretKeyType.OBCLOUD.getValue().equals(params.get(0).getValue());
                        })
                        .toList();

                if (kmsTdeObTenantEntities.isEmpty()) {
                    log.info("No KMS TDE tenants found in cluster {}", clusterId);
                    // The external_kms_info query is skipped when no tenant in the cluster uses
                    // the OBCLOUD method.
                    continue;
                }
                List<ObTenantParameter> externalKmsInfoParams =
                        parameterOperator.listTenantParameters(EXTERNAL_KMS_INFO);
                Map<String, List<ObTenantParameter>> externalKmsInfoMap = externalKmsInfoParams.stream()
                        .collect(Collectors.groupingBy(ObTenantParameter::getTenantName));

                // Each tenant is checked in its own try, so one tenant's unparsable JSON or failed
                // lookup does not stop the rest of the cluster.
                for (ObTenantEntity tenant : kmsTdeObTenantEntities) {
                    try {
                        checkTenantTdeInfo(tenant, propertyManager, credentialService, externalKmsInfoMap);
                    } catch (Exception e) {
                        log.warn("Check TDE info failed for tenant {}, error: {}", tenant.getName(), e.getMessage());
                    }
                }
            } catch (Exception ex) {
                log.warn("Cannot get TDE info of cluster(id={}) from ob, error:{}, just skip.", clusterId,
                        ex.getMessage());
            }
        }
        log.info("Finish to check all tenant TDE info status");
    }

    /**
     * Tenants whose cluster is not loaded are rejected before the cluster's version is read.
     */
    private boolean matchVersion(ObTenantEntity tenantEntity) {
        return tenantEntity.getObCluster() != null &&
                validateVersionRange(tenantEntity.getObCluster().getObVersion());
    }

    private boolean matchRole(ObTenantEntity tenantEntity) {
        return TenantRole.PRIMARY.equals(tenantEntity.getRole());
    }

    public static boolean validateVersionRange(String currentVersion) {
        boolean rangeFourTwoOne = ObSdkUtils.versionAfter(currentVersion, "4.2.1.11") &&
                ObSdkUtils.versionBefore(currentVersion, "4.2.2");
        boolean rangeFourTwoFive = ObSdkUtils.versionAfter(currentVersion, "4.2.5.4") &&
                ObSdkUtils.versionBefore(currentVersion, "4.3.0");
        boolean rangeFourThreeFive = ObSdkUtils.versionAfter(currentVersion, "4.3.5.2");
        return rangeFourTwoOne || rangeFourTwoFive || rangeFourThreeFive;
    }

    private void checkTenantTdeInfo(ObTenantEntity tenant, PropertyManager propertyManager,
                                    CredentialService credentialService,
                                    Map<String, List<ObTenantParameter>> externalKmsInfoMap) {
        List<ObTenantParameter> externalKmsInfoParams = externalKmsInfoMap.get(tenant.getName());
        // A tenant with no external_kms_info row gets a warning, and neither metric is published
        // for it.
        if (externalKmsInfoParams == null || externalKmsInfoParams.isEmpty()) {
            log.warn("Tenant {} in cluster {} does not have external_kms_info parameter",
                    tenant.getName(), tenant.getObCluster().getName());
            return;
        }
        String externalKmsInfoJson = externalKmsInfoParams.get(0).getValue();
        // Only the first row's JSON is parsed; its kmsHost, tdeCmkId and accessKeyId feed the two
        // checks below.
        ExternalKmsInfo externalKmsInfo = JsonUtils.fromJson(externalKmsInfoJson, ExternalKmsInfo.class);

        String currentKmsHost = propertyManager.getOcpAddress();

        // Both metrics share this label set, which identifies the tenant by name and OB tenant id
        // and its cluster by name and OB cluster id.
        Map<String, String> labels = new HashMap<>();
        labels.put("tenant_name", tenant.getName());
        labels.put("ob_tenant_id", String.valueOf(tenant.getObTenantId()));
        labels.put("ob_cluster_name", tenant.getObCluster().getName());
        labels.put("ob_cluster_id", String.valueOf(tenant.getObCluster().getObClusterId()));
        labels.put("app", "OB");
        // This is an exact, case-sensitive string comparison; a missing kmsHost compares unequal
        // and publishes 1.
        boolean kmsHostMatch = currentKmsHost.equals(externalKmsInfo.getKmsHost());
        publishMetric(labels, OB_TENANT_TDE_KMS_HOST_MATCH_STATUS_METRIC, kmsHostMatch);
        // The host metric is already published, so it goes out even when this credential lookup
        // returns false.
        boolean secretKeyExists = checkExternalKmsInfoExists(credentialService, externalKmsInfo.getTdeCmkId(),
                externalKmsInfo.getAccessKeyId());
        publishMetric(labels, OB_TENANT_KMS_CMK_INFO_EXIST_STATUS_METRIC, secretKeyExists);
    }

    /**
     * Returns true only when the access key id parses, names a real provider, and the credential
     * search returns at least one entry whose first entry holds a KMS secret. Every other path
     * returns false, including a thrown exception.
     */
    private boolean checkExternalKmsInfoExists(CredentialService credentialService, String cmkId, String accessKeyId) {

        log.debug("checkExternalKmsInfoExists start parseKmsAK, accessKeyId: {}", accessKeyId);
        // The parsed info supplies provider, endpoint, region and secret version for the search; a
        // null result means the key could not be parsed.
        KmsAKInfo akInfo = KmsKeyUtils.parseKmsAK(accessKeyId);
        log.debug("checkExternalKmsInfoExists end parseKmsAK, kmsAkInfo: {}", akInfo);

        if (akInfo == null) {
            return false;
        }
        String kmsProvider = akInfo.getKmsProvider();
        String kmsEndpoint = akInfo.getEndpoint();
        // An empty provider, or the placeholder "NONE" in any case, cannot match a stored
        // credential, so the search is skipped.
        if (kmsProvider == null || kmsProvider.isEmpty() ||
                "NONE".equalsIgnoreCase(kmsProvider)) {
            log.warn("Unknown KMS provider: {}", kmsProvider);
            return false;
        }

        try {
            SearchCredentialParam searchCredentialParam = SearchCredentialParam.builder()
                    .resourceType(AccessTargetType.KMS)
                    .kmsCmkId(cmkId)
                    .kmsEndpoint(kmsEndpoint)
                    .kmsProvider(kmsProvider)
                    .kmsRegion(akInfo.getRegion())
                    .kmsAccessKeySecretVersion(akInfo.getAccessKeySecretVersion())
                    .build();
            List<Credential> kmsCredentials = credentialService.listCredentials(searchCredentialParam);
            // Only the first matching credential is inspected; a match without a secret counts as
            // missing.
            return !kmsCredentials.isEmpty() && Objects.nonNull(kmsCredentials.get(0).getKmsSecret());
        } catch (Exception e) {
            // The exception is logged with its stack trace and falls through to return false, so
            // the metric reports the CMK info as missing instead of failing the tenant.
            log.error("Failed to check KMS CMK existence, cmkId={}, error={}", cmkId, e.getMessage(), e);
        }

        return false;
    }

    /**
     * Turns a pass/fail flag into a minute-resolution metric point: satisfied gives 0.0 and
     * unsatisfied gives 1.0, so a nonzero value marks a problem. The timestamp is milliseconds
     * divided by 1000, truncated to whole epoch seconds.
     */
    private void publishMetric(Map<String, String> labels, String metricName, boolean satisfied) {
        Metric metric = new Metric(metricName, labels);
        MetricLine line = new MetricLine(metric, satisfied ? 0.0 : 1.0, System.currentTimeMillis() / 1000);
        Beans.metricPublishService().publishMinute(line);
    }
}
