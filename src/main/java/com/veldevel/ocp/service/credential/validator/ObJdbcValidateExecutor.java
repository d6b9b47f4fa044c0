/*
 * Checks one OB-family credential row, numbered by lineNum, and returns a CredentialValidateItem
 * describing it; it is a Callable and has no injected fields, fetching services through static
 * bean lookups when it runs. call() dispatches on the target type. OB resolves a cluster and then
 * a tenant, OB_PROXY resolves a proxy cluster, and BINLOG_SERVICE resolves a binlog cluster. Each
 * path writes the resolved ids into the item's secret and flags whether a matching credential
 * already exists, then asks CredentialService.validateCredential for a live check. Lookups that
 * find nothing return early through ValidateResultUtils, with no connection attempt.
 */
package com.veldevel.ocp.service.credential.validator;

import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.binlog.model.BinlogCluster;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.model.credential.Credential;
import com.veldevel.ocp.core.model.credential.CredentialValidateItem;
import com.veldevel.ocp.core.model.credential.ObJdbcSecret;
import com.veldevel.ocp.core.model.credential.ValidationResult;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.credential.param.SearchCredentialParam;
import com.veldevel.ocp.service.credential.param.ValidateCredentialParam;
import com.veldevel.ocp.service.credential.util.ValidateResultUtils;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Strings;
import org.apache.commons.lang3.Validate;

@Slf4j
public class ObJdbcValidateExecutor implements Callable<CredentialValidateItem> {

    /**
     * The only target types the constructor accepts; any other type makes Validate.isTrue throw
     * IllegalArgumentException.
     */
    private static final List<AccessTargetType> ALLOW_TYPES = Arrays.asList(
            AccessTargetType.OB,
            AccessTargetType.OB_PROXY,
            AccessTargetType.BINLOG_SERVICE);

    private final Credential credential;

    private final Long lineNum;

    private final String clusterName;

    private final String tenantName;

    private final String username;

    private final String password;

    /**
     * Copies the secret's cluster, tenant, user and password into final fields at construction, so
     * the validation and search steps all use these values rather than rereading the credential's
     * secret.
     */
    public ObJdbcValidateExecutor(Credential credential, Long lineNum) {
        Validate.isTrue(ALLOW_TYPES.contains(credential.getTargetType()), "credential type must be OB/OB_PROXY");
        this.credential = credential;
        this.lineNum = lineNum;
        ObJdbcSecret obJdbcSecret = credential.getObJdbcSecret();
        this.clusterName = obJdbcSecret.getClusterName();
        this.tenantName = obJdbcSecret.getTenantName();
        this.username = obJdbcSecret.getUsername();
        this.password = obJdbcSecret.getPassword();
    }

    @Override
    public CredentialValidateItem call() {
        AccessTargetType targetType = credential.getTargetType();
        if (AccessTargetType.OB.equals(targetType)) {
            return validateObCredential();
        } else if (AccessTargetType.OB_PROXY.equals(targetType)) {
            return validateObProxyCredential();
        } else if (AccessTargetType.BINLOG_SERVICE.equals(targetType)) {
            return validateBinlogServiceCredential();
        }
        // Fallback for any other target type: an item built with no fields set, not even the line
        // number.
        return CredentialValidateItem.builder()
                .build();
    }

    /**
     * Looks up the binlog cluster by name and reports a missing one through binlogClusterNotExist.
     * Otherwise only the cluster id is stored and validated, with a null tenant id.
     */
    private CredentialValidateItem validateBinlogServiceCredential() {
        CredentialValidateItem validateItem = CredentialValidateItem.fromCredential(credential);
        validateItem.setNumber(lineNum);

        BinlogClusterService binlogClusterService = Beans.binlogClusterService();
        BinlogCluster binlogCluster = binlogClusterService.findBinlogClusterByName(clusterName).orElse(null);
        if (binlogCluster == null) {
            return ValidateResultUtils.binlogClusterNotExist(validateItem);
        }
        validateItem.getObJdbcSecret().setClusterId(binlogCluster.getId());
        Optional<Credential> existsCredential = findExistsCredential();
        validateItem.setExists(existsCredential.isPresent());
        return validateJdbcCredential(validateItem, binlogCluster.getId(), null);
    }

    /**
     * A cluster id already in the secret is used only if it resolves to a cluster with exactly the
     * row's name (case-sensitive comparison). Otherwise the clusters with that name are searched.
     * Example: id 5 points to cluster "c1" but the row names "c2", so id 5 is discarded and "c2"
     * is looked up by name.
     */
    private CredentialValidateItem validateObCredential() {
        CredentialValidateItem validateItem = CredentialValidateItem.fromCredential(credential);

        validateItem.setNumber(lineNum);

        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        Long clusterId = credential.getObJdbcSecret().getClusterId();
        ObClusterEntity cluster = null;
        if (clusterId != null) {
            cluster = clusterDaoManager.tryGetObClusterById(clusterId).orElse(null);
            if (cluster == null || !Strings.CS.equals(cluster.getName(), clusterName)) {
                cluster = null;
            }
        }
        if (cluster == null) {
            List<ObClusterEntity> clusters = clusterDaoManager.listClusters(clusterName);
            // An empty list means no cluster has that name (obClusterNotExists). A non-empty list
            // with no connectable member leaves cluster null, which is reported as
            // clusterConnectFailed below.
            if (CollectionUtils.isEmpty(clusters)) {
                return ValidateResultUtils.obClusterNotExists(validateItem);
            } else {
                cluster = findAvailableCluster(clusters).orElse(null);
            }
        }

        if (null == cluster) {
            return ValidateResultUtils.clusterConnectFailed(validateItem);
        } else {
            List<ObTenantEntity> tenants = cluster.getTenants();
            // The tenant is matched by exact name among the chosen cluster's tenants, and the
            // first match is taken.
            ObTenantEntity tenant = tenants.stream().filter(t -> tenantName.equals(t.getName())).findFirst().orElse(null);
            if (null == tenant) {
                return ValidateResultUtils.tenantNotExists(validateItem);
            } else {
                // Both ids come from the tenant entity and are set on the item before the
                // existence search and the live check.
                validateItem.getObJdbcSecret().setTenantId(tenant.getId());
                validateItem.getObJdbcSecret().setClusterId(tenant.getClusterId());
                Optional<Credential> existsCredential = findExistsCredential();
                validateItem.setExists(existsCredential.isPresent());
                return validateJdbcCredential(validateItem, tenant.getClusterId(), tenant.getId());
            }
        }
    }

    /**
     * Resolves the proxy cluster by name. Only its id goes into the item and the check, with a
     * null tenant id.
     */
    private CredentialValidateItem validateObProxyCredential() {
        ObJdbcSecret secret = credential.getObJdbcSecret();
        CredentialValidateItem validateItem = CredentialValidateItem.fromCredential(credential);
        validateItem.setNumber(lineNum);

        String clusterName = secret.getClusterName();
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        ObproxyClusterEntity obProxyCluster = obproxyDaoManager.findObproxyCluster(clusterName);
        if (null == obProxyCluster) {
            return ValidateResultUtils.proxyClusterNotExist(validateItem);
        } else {
            validateItem.getObJdbcSecret().setClusterId(obProxyCluster.getId());
            Optional<Credential> existsCredential = findExistsCredential();
            validateItem.setExists(existsCredential.isPresent());
            return validateJdbcCredential(validateItem, obProxyCluster.getId(), null);
        }
    }

    /**
     * Builds the search from the target type: OB searches by cluster, tenant and user, while
     * OB_PROXY and BINLOG_SERVICE search by cluster name only. Only whether a first match exists
     * is used.
     */
    private java.util.Optional<Credential> findExistsCredential() {
        AccessTargetType targetType = credential.getTargetType();
        CredentialService credentialService = Beans.credentialService();
        SearchCredentialParam param = null;
        if (AccessTargetType.OB.equals(targetType)) {
            param = SearchCredentialParam.ob(clusterName, tenantName, username);
        } else if (AccessTargetType.OB_PROXY.equals(targetType)) {
            param = SearchCredentialParam.odp(clusterName);
        } else if (AccessTargetType.BINLOG_SERVICE.equals(targetType)) {
            param = SearchCredentialParam.binlog(clusterName);
        }
        return credentialService.listCredentials(param).stream().findFirst();
    }

    /**
     * Builds a validation request from this row's names and password plus the resolved ids, and
     * runs the same check used for stored credentials.
     */
    private CredentialValidateItem validateJdbcCredential(CredentialValidateItem validateItem, Long clusterId, Long tenantId) {
        CredentialService credentialService = BeanUtils.getBean(CredentialService.class);
        ValidateCredentialParam request = new ValidateCredentialParam();
        request.setTargetType(validateItem.getTargetType());
        request.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
                .clusterName(this.clusterName)
                .tenantName(this.tenantName)
                .username(this.username)
                .password(this.password)
                .clusterId(clusterId)
                .tenantId(tenantId)
                .build());
        ValidationResult result = credentialService.validateCredential(request);
        // The item is valid only when the result reports zero failures. For an invalid result, the
        // first detail's message becomes the item's validation info, so a failing result is
        // expected to carry at least one detail.
        validateItem.setValid(result.getNumberOfFailure() == 0);
        if (!validateItem.isValid()) {
            validateItem.setValidationInfo(result.getDetails().get(0).getMessage());
        }
        return validateItem;
    }

    /**
     * A cluster is available when its sync status is VALID and its status allows connections; the
     * first such cluster in list order wins.
     */
    private Optional<ObClusterEntity> findAvailableCluster(List<ObClusterEntity> clusters) {
        return clusters.stream().filter(
                cluster -> ObSyncStatus.VALID.equals(cluster.getSyncStatus()) && cluster.getStatus().canBeConnected()).findFirst();
    }

}
