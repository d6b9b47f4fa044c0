/*
 * Changes the proxyro password on every server of one obproxy cluster, choosing between two
 * schemes by the cluster's version. For clusters that ObproxyOperationHelper.isAfterObProxy4
 * accepts, the password is kept per OB cluster. Each linked OB cluster named in the context has
 * its credential-store password passed together with the new one to an OdpPasswordOperator on each
 * server. Other clusters hold one global proxyro password in two observer_sys_password parameter
 * slots, and the new value goes into the slot that does not match OCP's recorded current password.
 * run dispatches to one of two static entry points, which other code can also call directly.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.common.util.HashUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObLinkEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxySysUserEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obproxyops.OdpPasswordOperator;
import com.veldevel.ocp.odpsdk.OdpOperator;
import com.veldevel.ocp.odpsdk.model.OdpParameter;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.ObproxyOperationHelper;
import com.veldevel.ocp.service.obproxy.ObproxySysUserService;
import com.veldevel.ocp.service.obproxy.OdpPasswordOperatorFactory;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@Slf4j
public class ChangeOdpProxyroPasswdTask implements Subtask {

    @Override
    public String getName() {
        return "Change obproxy cluster proxyro password";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        log.info("Begin to change obproxy cluster proxyro password.");
        Long obproxyClusterId = Long.parseLong(ContextUtils.get(context, ContextKey.OBPROXY_CLUSTER_ID,
                ContextKey.OBPROXY_CLUSTER_IDS));
        String proxyroPasswd = context.get(ContextKey.OBPROXY_PROXYRO_PASSWORD);
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        ObproxyClusterEntity obproxyCluster = obproxyDaoManager.nullSafeGetCluster(obproxyClusterId);
        log.info("Begin to change obproxy cluster:{} proxyro password", obproxyCluster.getName());
        if (ObproxyOperationHelper.isAfterObProxy4(obproxyCluster)) {
            // CLUSTER_IDS lists the OB clusters to update; only those also linked to this obproxy
            // cluster are used later.
            List<Long> clusterIdList = ContextUtils.getContextLongList(context, ContextKey.CLUSTER_IDS);
            changeProxyroPasswordClusterScope(obproxyCluster, proxyroPasswd, clusterIdList);
        } else {
            changeProxyroPasswordGlobalScope(obproxyCluster, proxyroPasswd);
        }
        log.info("Success to change obproxy cluster:{} proxyro password", obproxyCluster.getName());
        return context;
    }

    public static void changeProxyroPasswordClusterScope(ObproxyClusterEntity obproxyCluster, String newPassword,
            List<Long> clusterIdList) {
        // A null or empty id list ends the step with no server changed.
        if (CollectionUtils.isEmpty(clusterIdList)) {
            log.info("ObProxy cluster {} is not related ob cluster, just skip.", obproxyCluster.getName());
            return;
        }
        log.info("Begin to change proxyro password for cluster scope, obproxyCluster:{}",
                obproxyCluster.getName());
        OdpPasswordOperatorFactory odpPasswordOperatorFactory = Beans.odpPasswordOperatorFactory();
        Set<ObproxyServerEntity> servers = obproxyCluster.getServers();
        // One operator per server IP; servers that share an IP share the operator created last for
        // that IP.
        Map<String, OdpPasswordOperator> ipOperatorMap = new HashMap<>();
        servers.forEach(s -> ipOperatorMap.put(s.getIp(), odpPasswordOperatorFactory.createOperator(s)));

        // Map from OB cluster name to that cluster's proxyro password from the credential store,
        // passed as the second argument next to the new password.
        Map<String, String> cluster2Passwd = getRelatedObProxyroPasswd(obproxyCluster, clusterIdList);
        for (ObproxyServerEntity server : servers) {
            OdpPasswordOperator passwordOperator = ipOperatorMap.get(server.getIp());
            cluster2Passwd.forEach((k, v) -> {
                // When the server already has a password for cluster k, one three-argument update
                // runs; otherwise the two-argument form first writes the stored value for k and
                // then the same three-argument update follows, so every linked cluster ends with
                // the three-argument call on every server.
                if (passwordOperator.hasClusterPassword(k)) {
                    passwordOperator.updateProxyroPassword(k, v, newPassword);
                } else {
                    log.info("Obproxy cluster {} not exists proxyro password of cluster scope", k);
                    // 可能源端集群有但是obproxy没有，补齐
                    passwordOperator.updateProxyroPassword(k, v);
                    passwordOperator.updateProxyroPassword(k, v, newPassword);
                }
            });
        }
        log.info("Success to change proxyro password for cluster scope, obproxy cluster:{}", obproxyCluster.getName());
    }

    public static void changeProxyroPasswordGlobalScope(ObproxyClusterEntity obproxyCluster, String newPasswd) {
        log.info("Begin to change proxyro password, obproxyCluster:{}", obproxyCluster.getName());
        ObproxySysUserService sysUserService = BeanUtils.getBean(ObproxySysUserService.class);
        ObproxyDaoManager obproxyDaoManager = BeanUtils.getBean(ObproxyDaoManager.class);
        // The cluster is reloaded by id, and it is the reloaded entity's server set that gets
        // iterated, not the passed one's.
        ObproxyClusterEntity obproxyClusterEntity = obproxyDaoManager.getObproxyCluster(obproxyCluster.getId());
        ObproxySysUserEntity obproxySysUser =
                sysUserService.findObproxySysUser(obproxyCluster.getId(), "proxyro");
        // The current password comes from the obproxy sys user record for proxyro, which
        // ChangeProxroPasswdRecordTask updates through the same service and user name.
        String currentPasswd = obproxySysUser.getPassword();
        Set<ObproxyServerEntity> obproxyServers = obproxyClusterEntity.getServers();
        // Servers are changed one at a time; a failed requirement on one server ends the forEach,
        // leaving earlier servers already changed.
        obproxyServers.forEach(obproxyServer ->
                changeProxyroPasswordGlobalScope(obproxyServer, currentPasswd, newPasswd));
        log.info("Success to change proxyro password, obproxyCluster:{}", obproxyCluster.getName());
    }

    private static void changeProxyroPasswordGlobalScope(ObproxyServerEntity obproxyServer, String currentPasswd,
            String newPasswd) {
        log.info("Begin to change proxyro password, obproxy server:{}", obproxyServer.getIp());
        SystemOdpOperatorFactory odpOperatorFactory = Beans.systemOdpOperatorFactory();
        OdpOperator odpOperator = odpOperatorFactory.createOdpOperator(obproxyServer.getId());
        List<OdpParameter> odpParameters = odpOperator.listParametersLike("observer_sys_password");
        // Exactly two parameters must match observer_sys_password; any other count fails with
        // COMMON_UNEXPECTED before any slot is written.
        ExceptionUtils.require(odpParameters.size() == 2,
                ErrorCodes.COMMON_UNEXPECTED, "proxyro needs 2 password slots", odpParameters.size());

        // 确认哪一个slot是旧的密码，确定索引后进行密码变更
        OdpParameter slotA = odpParameters.get(0);
        OdpParameter slotB = odpParameters.get(1);

        OdpParameter updateSlot = slotA;
        // A null or empty recorded password is compared as an empty string; any other value is
        // compared through its HashUtils.sha1 result.
        String hashPasswd = StringUtils.isEmpty(currentPasswd) ? "" : HashUtils.sha1(currentPasswd);
        // Worked cases: if slotB holds the recorded hash, slotA is overwritten, even when slotA
        // holds it too; if only slotA holds it, slotB is overwritten; if neither holds it, the
        // requirement fails and no slot changes. The slot that matches the record always keeps its
        // value.
        if (!hashPasswd.equals(slotB.getValue())) {
            ExceptionUtils.require(hashPasswd.equals(slotA.getValue()), ErrorCodes.COMMON_UNEXPECTED,
                    "proxyro password is not matched with ocp record", obproxyServer.getIp());
            updateSlot = slotB;
        }
        odpOperator.setParameter(updateSlot.getName(), newPasswd);
        log.info("Success to change proxyro password, obproxy server:{}", obproxyServer.getIp());
    }

    /**
     * Resolves every id with nullSafeGetCluster and keeps only clusters whose name appears in this
     * obproxy cluster's ObLinks. It then reads each kept cluster's sys-tenant proxyro password
     * from the credential store. An id not linked to the obproxy cluster drops out, and an empty
     * map makes the caller's per-server loop do nothing.
     */
    private static Map<String, String> getRelatedObProxyroPasswd(ObproxyClusterEntity obproxyCluster,
            List<Long> clusterIdList) {
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        CredentialService credentialService = Beans.credentialService();
        List<ObClusterEntity> obClusterList = clusterIdList.stream()
                .map(clusterDaoManager::nullSafeGetCluster).collect(Collectors.toList());

        List<String> relatedCluster = obproxyCluster.getObLinks().stream().map(ObLinkEntity::getObClusterName)
                .distinct().collect(Collectors.toList());
        obClusterList = obClusterList.stream().filter(o -> relatedCluster.contains(o.getName()))
                .collect(Collectors.toList());
        Map<String, String> proxyroPasswdMap = new HashMap<>();
        obClusterList.forEach(c -> proxyroPasswdMap.put(c.getName(),
                credentialService.acquireObPassword(c.getName(), "sys", "proxyro")));
        return proxyroPasswdMap;
    }

    @Override
    public boolean prohibitSkip() {
        return true;
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {

    }
}
