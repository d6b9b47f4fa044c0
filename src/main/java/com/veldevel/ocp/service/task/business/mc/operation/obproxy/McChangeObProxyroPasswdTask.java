/*
 * Changes the proxyro password on one OB cluster as a multi-cluster subtask. run reads the
 * cluster's JSON from OB_CLUSTER_INFOS and the new password from OBPROXY_PROXYRO_PASSWORD. It then
 * compares the id of the OCP cluster that owns the OB cluster with the current OCP cluster id. On
 * a match, it changes the password locally through ChangeObProxyroPasswdTask, using the cluster
 * entity loaded by ClusterDaoManager. Otherwise it hands the change to the owning OCP cluster
 * through McOperationTaskHelper. The task cannot be skipped or rolled back, and its rollback
 * returns the context unchanged.
 */
package com.veldevel.ocp.service.task.business.mc.operation.obproxy;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;
import com.veldevel.ocp.service.task.business.obproxy.ChangeObProxyroPasswdTask;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McChangeObProxyroPasswdTask implements Subtask {

    public String getName() {
        return "Mc change ob cluster proxro password";
    }

    public int getDefaultTimeout() {
        return 600;
    }

    public Context run(Context ctx) {
        String obClusterJson = ContextUtils.getContextParallelValue(ctx, ContextKey.OB_CLUSTER_INFOS);
        ClusterInfo clusterInfo = JsonUtils.fromJson(obClusterJson, ClusterInfo.class);
        log.info("Begin to change ob cluster:{} proxyro password", clusterInfo.getName());

        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        String newPasswd = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYRO_PASSWORD);

        // Routing example: if the OB cluster's owning OCP cluster id is 3 and the current id is 3,
        // the password is changed here. If the owner id is 5 instead, the remote path receives the
        // cluster id, owner id 5, the context and the new password.
        if (currentOcpClusterId.equals(clusterInfo.getOcpCluster().getId())) {
            ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
            ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterInfo.getId());
            ChangeObProxyroPasswdTask.changeProxyroPassword(clusterEntity, newPasswd);
        } else {
            McOperationTaskHelper.updateRemoteObProxyroPasswd(clusterInfo.getId(),
                    clusterInfo.getOcpCluster().getId(), ctx, newPasswd);
        }

        log.info("Success to change ob cluster:{} proxyro password", clusterInfo.getName());
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // There is nothing to be rollbacked.
        return ctx;
    }

    public boolean prohibitSkip() {
        return true;
    }

    public boolean prohibitRollback() {
        return true;
    }

    public void cancel() {
        // do nothing
    }
}
