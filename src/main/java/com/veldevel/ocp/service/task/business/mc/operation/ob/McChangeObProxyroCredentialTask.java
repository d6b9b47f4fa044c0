/*
 * Changes the proxyro password of one OB cluster, described by the cluster info in the context, to
 * the password stored under OBPROXY_PROXYRO_PASSWORD. run compares the cluster's owning OCP
 * cluster with the current one. It then changes the credential directly through
 * McLocalChangeProxyroCredentialTask or hands it to McOperationTaskHelper for the remote OCP
 * cluster. rollback makes no change.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;
import com.veldevel.ocp.service.task.business.mc.operation.ob.local.McLocalChangeProxyroCredentialTask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McChangeObProxyroCredentialTask implements Subtask {

    @Override
    public String getName() {
        return "Mc change ob proxyro credential";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context ctx) {
        // getContextParallelValue yields the cluster JSON for this parallel branch, which is
        // parsed into a single ClusterInfo.
        String obClusterJson = ContextUtils.getContextParallelValue(ctx, ContextKey.OB_CLUSTER_INFOS);
        ClusterInfo clusterInfo = JsonUtils.fromJson(obClusterJson, ClusterInfo.class);
        log.info("Begin to change ob proxyro credential of ob cluster:{}",
                clusterInfo.getName());

        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();

        String newPasswd = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYRO_PASSWORD);
        // equals compares the boxed Long values; with ==, two ids such as 1000 held in distinct
        // Long objects would compare false and send a local cluster down the remote path.
        if (currentOcpClusterId.equals(clusterInfo.getOcpCluster().getId())) {
            McLocalChangeProxyroCredentialTask.changeProxyroCredential(clusterInfo.getId(), newPasswd);
        } else {
            // The remote path needs both the OB cluster id and its owning OCP cluster id, and
            // passes the context along with the new password.
            McOperationTaskHelper.updateRemoteProxyroCredential(clusterInfo.getId(),
                    clusterInfo.getOcpCluster().getId(), ctx, newPasswd);
        }
        log.info("Success to change ob proxyro credential of ob cluster:{}",
                clusterInfo.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {
    }
}
