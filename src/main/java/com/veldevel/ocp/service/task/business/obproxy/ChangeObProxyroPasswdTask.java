/*
 * Changes the proxyro password of one OB cluster in three places, in this order: the credential
 * store entry for the sys tenant's proxyro user, the cluster's ocp_config through a user
 * ObOperator, and, for primary clusters only, the proxyro account inside OB itself. run takes the
 * cluster id and the new password from the task context. changeProxyroPassword is static, so other
 * code can call it without the task. rollback returns the context as is, so nothing already
 * written is reverted.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObSyncStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.ObAccessor;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangeObProxyroPasswdTask implements Subtask {

    /**
     * Account name passed to alterPassword; the credential builder below writes the same name as a
     * literal.
     */
    private final static String proxyroAccount = "proxyro";

    @Override
    public String getName() {
        return "Change OB proxyro password";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        log.info("Begin to change OB proxyro password");
        // The id is read from CLUSTER_ID or CLUSTER_IDS through ContextUtils.get and then goes
        // through Long.parseLong, so the value must be one decimal id or a NumberFormatException
        // ends the step.
        Long clusterId = Long.parseLong(ContextUtils.get(context, ContextKey.CLUSTER_ID, ContextKey.CLUSTER_IDS));
        // New password; other proxyro tasks in this package read the new value from the same key.
        String proxyroPasswd = context.get(ContextKey.OBPROXY_PROXYRO_PASSWORD);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObClusterEntity obCluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        log.info("Begin to change ob cluster:{} proxyro password", obCluster.getName());
        changeProxyroPassword(obCluster, proxyroPasswd);
        log.info("Success to change OB proxyro password");
        return context;
    }

    public static void changeProxyroPassword(ObClusterEntity cluster, String proxyroPasswd) {
        log.info("Begin to change ob cluster proxyro password, clusterName:{}", cluster.getName());
        // Abandoned clusters and clusters in DISABLED_WITH_READ_ONLY sync status return before any
        // write, leaving the credential store, ocp_config and OB unchanged.
        if (cluster.getStatus().isAbandoned() || ObSyncStatus.DISABLED_WITH_READ_ONLY.equals(cluster.getSyncStatus())) {
            log.warn("Cluster is abandoned or read only, just skip.");
            return;
        }
        TenantDaoManager tenantDaoManager = BeanUtils.getBean(TenantDaoManager.class);
        ObAccessorFactory obAccessorFactory = BeanUtils.getBean(ObAccessorFactory.class);
        ObTenantEntity sysTenant = tenantDaoManager.getSysTenant(cluster.getId());
        // The credential is written first and keyed by the sys tenant's cluster id and cluster
        // name, not by the passed entity's fields.
        modifyProxyroCredential(sysTenant.getClusterId(), sysTenant.getObCluster().getName(), proxyroPasswd);
        // 更新ocp_config
        ObOperator obOperator = Beans.userObOperatorFactory().createObOperator(sysTenant.getClusterId());
        obOperator.ocpConfig().setProxyroPasswd(proxyroPasswd);
        // Non-primary clusters stop here with the credential store and ocp_config already holding
        // the new password; only a primary cluster has its OB account altered.
        if (!ObClusterType.PRIMARY.equals(cluster.getType())) {
            return;
        }

        // The accessor is built from the sys tenant, so the ALTER runs with that tenant's access.
        ObAccessor obAccessor = obAccessorFactory.createObAccessor(sysTenant);
        obAccessor.user().alterPassword(proxyroAccount, proxyroPasswd);
        log.info("Success to change ob cluster proxyro password, clusterName:{}", cluster.getName());
    }

    // Writes the proxyro credential twice per attempt, with up to 3 attempts
    private static void modifyProxyroCredential(Long clusterId, String clusterName, String proxyroPasswd) {

        Retry.executeUntilSuccessWithLimit(() -> {
            createOrReplaceObJdbcCredential(clusterId, clusterName, proxyroPasswd);
            createOrReplaceObJdbcCredential(clusterId, clusterName, proxyroPasswd);
        }, null, 3, 3);
    }

    /**
     * Builds an OB-target credential for the sys tenant's proxyro user with setValidate(false) and
     * hands it to createOrReplaceCredential.
     */
    private static void createOrReplaceObJdbcCredential(long clusterId, String clusterName, String password) {
        CreateCredentialParam request = new CreateCredentialParam();
        request.setTargetType(AccessTargetType.OB);
        request.setValidate(false);
        request.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder()
                .clusterId(clusterId)
                .clusterName(clusterName)
                .tenantName("sys")
                .username("proxyro")
                .password(password)
                .build());
        CredentialService credentialService = Beans.credentialService();
        credentialService.createOrReplaceCredential(request);
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public boolean prohibitSkip() {
        return true;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public void cancel() {

    }
}
