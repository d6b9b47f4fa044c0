/*
 * Subtask that waits until every OBServer on the context's hosts accepts a login as ocp_monitor.
 * It first fetches that user's password for the cluster's sys tenant from the credential service.
 * Rollback only logs.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.task.business.cluster.helper.ObServerTaskHelper;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Wait for observer accessible.
 */
@Slf4j
public class WaitObServerAccessibleTask implements Subtask {

    @Override
    public String getName() {
        return "Wait observer accessible";
    }

    @Override
    public int getDefaultTimeout() {
        // 20 minutes, in seconds.
        return 20 * 60;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);
        long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // The cluster entity is loaded only for its name, which keys the credential lookup below.
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        CredentialService credentialService = Beans.credentialService();
        // The password is looked up by cluster name, tenant sys and user ocp_monitor. The same
        // user name goes to the wait below, so the login and the password match.
        String password = credentialService.acquireObPassword(clusterEntity.getName(), "sys", "ocp_monitor");

        ObServerTaskHelper.waitAllObServerAccessible(hostIds, "ocp_monitor", password);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

}
