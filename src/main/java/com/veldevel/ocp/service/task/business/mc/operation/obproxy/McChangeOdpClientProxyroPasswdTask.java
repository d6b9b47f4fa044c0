/*
 * Changes the proxyro password held by ODP clients of one OB cluster. run takes the cluster from
 * OB_CLUSTER_INFOS and reads both the current and the new password from the context. It then
 * either acts locally or hands the work to the owning OCP cluster through McOperationTaskHelper.
 * Locally, the change happens only when the OB SDK connection mode is PROXY. In any other mode,
 * run logs success without changing anything. Rollback returns the context unchanged.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.service.ob.obsdk.config.ObSdkConfig;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;
import com.veldevel.ocp.service.task.business.obproxy.ChangeOdpClientProxyroPasswdTask;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McChangeOdpClientProxyroPasswdTask implements Subtask {
    public String getName() {
        return "Mc change odp client proxyro password";
    }

    public int getDefaultTimeout() {
        // Allows 1800 seconds, three times the 600 used by the OB and OBProxy proxyro password
        // subtasks in this package.
        return 1800;
    }

    public Context run(Context ctx) {
        ObSdkConfig obSdkConfig = BeanUtils.getBean(ObSdkConfig.class);
        // The mode comes from the local SDK config and gates only the local branch; the remote
        // call is not given it.
        ConnectionMode connectionMode = obSdkConfig.getConnectionMode();
        String obClusterJson = ContextUtils.getContextParallelValue(ctx, ContextKey.OB_CLUSTER_INFOS);
        ClusterInfo clusterInfo = JsonUtils.fromJson(obClusterJson, ClusterInfo.class);
        log.info("Begin to change odp client ob cluster:{} proxyro password", clusterInfo.getName());

        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        String currentPasswd = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYRO_CURRENT_PASSWORD);
        String newPasswd = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYRO_PASSWORD);
        if (currentOcpClusterId.equals(clusterInfo.getOcpCluster().getId())) {
            if (ConnectionMode.PROXY.equals(connectionMode)) {
                // The single cluster id is wrapped in a one-element list, and the old password
                // travels with the new one.
                ChangeOdpClientProxyroPasswdTask.changeOdpClientProxyroPassword(
                        Collections.singletonList(clusterInfo.getId()), currentPasswd, newPasswd);
            }
        } else {
            McOperationTaskHelper.updateRemoteOdpClientProxyroPasswd(clusterInfo.getId(),
                    clusterInfo.getOcpCluster().getId(), ctx,
                    currentPasswd, newPasswd);
        }

        log.info("Success to change odp client ob cluster:{} proxyro password", clusterInfo.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // There is nothing to be rollbacked.
        return ctx;
    }

    public void cancel() {
        // do nothing
    }
}
