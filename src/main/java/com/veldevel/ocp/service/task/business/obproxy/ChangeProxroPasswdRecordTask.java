/*
 * Stores the new proxyro password in OCP metadata for one obproxy cluster through
 * ObproxySysUserService, but only for clusters that ObproxyOperationHelper.isAfterObProxy4
 * rejects. The obproxy cluster id comes from OBPROXY_CLUSTER_ID or OBPROXY_CLUSTER_IDS, and the
 * password comes from OBPROXY_PROXYRO_PASSWORD. Newer clusters are skipped with nothing written;
 * for those, ChangeOdpProxyroPasswdTask reads per-cluster passwords from the credential store
 * instead.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.obproxy.ObproxyOperationHelper;
import com.veldevel.ocp.service.obproxy.ObproxySysUserService;
import com.veldevel.ocp.service.task.util.Beans;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangeProxroPasswdRecordTask implements Subtask {
    @Override
    public String getName() {
        return "Change proxyro password record in meta";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        log.info("Begin to update proxyro password in meta");
        // Parsed with Long.parseLong, so the context value must be one decimal id or the step
        // fails with NumberFormatException.
        Long obproxyClusterId = Long.parseLong(ContextUtils.get(context, ContextKey.OBPROXY_CLUSTER_ID,
                ContextKey.OBPROXY_CLUSTER_IDS));

        ObproxyClusterEntity obproxyCluster = Beans.obproxyDaoManager().nullSafeGetCluster(obproxyClusterId);
        // Uses the same version check as ChangeOdpProxyroPasswdTask, so the record is written only
        // where that task takes its global-scope branch, which reads its current password through
        // findObproxySysUser for the same cluster and user name.
        if (ObproxyOperationHelper.isAfterObProxy4(obproxyCluster)) {
            log.info("Obproxy is after 4.0.0, just skip to record in meta");
            return context;
        }
        ObproxySysUserService sysUserService = BeanUtils.getBean(ObproxySysUserService.class);

        String proxyroPasswd = context.get(ContextKey.OBPROXY_PROXYRO_PASSWORD);
        sysUserService.updateProxyroPassword(obproxyClusterId, "proxyro", proxyroPasswd);
        log.info("Success to update proxyro password in meta");
        return context;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public boolean prohibitRollback() {
        return true;
    }

    @Override
    public boolean prohibitSkip() {
        return true;
    }

    @Override
    public void cancel() {

    }
}
