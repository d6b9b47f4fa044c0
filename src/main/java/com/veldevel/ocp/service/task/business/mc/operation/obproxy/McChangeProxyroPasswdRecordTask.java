/*
 * Updates the stored proxyro password record for one OBProxy cluster. run reads the proxy cluster
 * from MC_OBPROXY_CLUSTER_INFOS and the password from OBPROXY_PROXYRO_PASSWORD. When the cluster
 * is owned by the current OCP cluster, ObproxySysUserService updates the record here. Otherwise
 * McOperationTaskHelper forwards the update, with the context and password, to the owning OCP
 * cluster.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.model.obproxy.ObproxyCluster;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.obproxy.ObproxySysUserService;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McChangeProxyroPasswdRecordTask implements Subtask {

    public String getName() {
        return "Mc change proxyro passwd record";
    }

    public int getDefaultTimeout() {
        return 300;
    }

    public Context run(Context ctx) {
        String obproxyJson = ContextUtils.getContextParallelValue(ctx, ContextKey.MC_OBPROXY_CLUSTER_INFOS);
        ObproxyCluster obproxyCluster = JsonUtils.fromJson(obproxyJson, ObproxyCluster.class);

        log.info("Begin to change obproxy cluster:{} proxyro password record in meta", obproxyCluster.getName());

        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        String newPasswd = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYRO_PASSWORD);

        if (currentOcpClusterId.equals(obproxyCluster.getOcpCluster().getId())) {
            ObproxySysUserService sysUserService = BeanUtils.getBean(ObproxySysUserService.class);
            // The user name is fixed to proxyro, so only that account's record for the given proxy
            // cluster id is updated.
            sysUserService.updateProxyroPassword(obproxyCluster.getId(), "proxyro", newPasswd);
        } else {
            McOperationTaskHelper.updateRemoteProxyroPasswdRecord(obproxyCluster.getId(),
                    obproxyCluster.getOcpCluster().getId(), ctx, newPasswd);
        }
        log.info("Success to change obproxy cluster:{} proxyro password record in meta", obproxyCluster.getName());

        return ctx;
    }

    /**
     * The task cannot be skipped, and its rollback leaves the context unchanged, so a saved record
     * is not reverted.
     */
    public boolean prohibitSkip() {
        return true;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    public void cancel() {
        // do nothing
    }
}
