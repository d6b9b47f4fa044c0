/*
 * Updates the proxyro password held by OdpClientOperationService, but only when the OB SDK
 * connection mode is PROXY. run reads the affected OB cluster ids and both the current and the new
 * password from the task context. It passes them to the static changeOdpClientProxyroPassword,
 * which turns the ids into cluster names and makes one updateAllOcpProxroPasswd call for all of
 * them.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.service.ob.obsdk.config.ObSdkConfig;
import com.veldevel.ocp.service.odpclient.OdpClientOperationService;
import com.veldevel.ocp.service.odpclient.model.UpdateProxyroPasswdParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ChangeOdpClientProxyroPasswdTask implements Subtask {
    @Override
    public String getName() {
        return "Change odp client proxyro password task";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public Context run(Context context) {
        ObSdkConfig obSdkConfig = BeanUtils.getBean(ObSdkConfig.class);
        ConnectionMode connectionMode = obSdkConfig.getConnectionMode();
        // In any other mode the step ends before reading any context value, so missing keys cause
        // no error there.
        if (connectionMode != ConnectionMode.PROXY) {
            log.info("OCP connection mode is not proxy, skip to change odp client proxyro passwd");
            return context;
        }
        List<Long> clusterIdList = ContextUtils.getContextLongList(context, ContextKey.UPDATE_PROXYRO_CLUSTER_IDS);
        // The old password comes from OBPROXY_PROXYRO_CURRENT_PASSWORD; the new one comes from
        // OBPROXY_PROXYRO_PASSWORD, the key the other proxyro tasks read as the new value.
        String currentPassword = ContextUtils.getContextValue(context, ContextKey.OBPROXY_PROXYRO_CURRENT_PASSWORD);
        String newPassword = ContextUtils.getContextValue(context, ContextKey.OBPROXY_PROXYRO_PASSWORD);
        changeOdpClientProxyroPassword(clusterIdList, currentPassword, newPassword);
        return context;
    }

    public static void changeOdpClientProxyroPassword(List<Long> clusterIdList, String oldPasswd, String newPasswd) {
        log.info("Begin to change odp client proxyro password, cluster ids:{}", clusterIdList);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        OdpClientOperationService odpClientOperationService = Beans.odpClientOperationService();
        // Each id is looked up with nullSafeGetCluster and only its name is kept; distinct drops
        // repeats, so ids [1, 1, 2] naming clusters c1, c1, c2 become [c1, c2], and an empty id
        // list still makes one call with no names.
        List<String> clusterNames = clusterIdList.stream()
                .map(id -> clusterDaoManager.nullSafeGetCluster(id).getName())
                .distinct().collect(Collectors.toList());
        odpClientOperationService.updateAllOcpProxroPasswd(UpdateProxyroPasswdParam.builder()
                .clusterNameList(clusterNames)
                .oldPassword(oldPasswd)
                .newPassword(newPasswd)
                .build());
        log.info("Success to change odp client proxyro password, cluster ids:{}", clusterIdList);
    }

    /**
     * Rollback leaves the client passwords as they were set.
     */
    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {

    }
}
