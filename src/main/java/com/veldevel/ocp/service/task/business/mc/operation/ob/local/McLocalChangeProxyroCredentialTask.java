/*
 * Replaces the stored credential of the proxyro user on a cluster's sys tenant with a new password
 * taken from the context. run resolves the cluster id and the password. The static
 * changeProxyroCredential, which can also be called outside a task, looks up the cluster name and
 * writes the credential with validation turned off.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.local;

import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McLocalChangeProxyroCredentialTask implements Subtask {
    @Override
    public String getName() {
        return "Change proxyro credential";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        Long clusterId = ContextUtils.getContextLongValue(ctx, ContextKey.CLUSTER_ID);
        String password = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYRO_PASSWORD);
        changeProxyroCredential(clusterId, password);
        return ctx;
    }

    public static void changeProxyroCredential(Long clusterId, String password) {
        ObClusterEntity cluster = Beans.clusterDaoManager().nullSafeGetCluster(clusterId);

        // The first write is not guarded, so any failure there ends the task. The second,
        // identical write only logs its failure and lets the task pass.
        createOrReplaceProxyroCredential(clusterId, cluster.getName(), password);
        try {
            createOrReplaceProxyroCredential(clusterId, cluster.getName(), password);
        } catch (Exception ex) {
            log.error("Failed to change proxyro credential of cluster creator", ex);
        }
    }

    /**
     * Builds an OB-type credential for user proxyro on tenant sys of the given cluster, keyed by
     * both the cluster id and the cluster name.
     */
    private static void createOrReplaceProxyroCredential(long clusterId, String clusterName, String password) {
        CreateCredentialParam request = new CreateCredentialParam();
        request.setTargetType(AccessTargetType.OB);
        // Validation is turned off, so the new password is stored without being checked first.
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
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
