/*
 * Pushes an OB cluster's proxyro password to every server of an obproxy cluster, as a task step
 * whose concrete subclasses supply the OB cluster name and the obproxy cluster id from the task
 * context. run resolves both clusters and reads the password from the credential store under the
 * sys tenant and the proxyro user. It then checks the obproxy cluster's minimum server version
 * before writing anything. Each server is written through its own OdpPasswordOperator, keyed by
 * the OB cluster name. Rollback and cancel do nothing, so a partial run leaves servers that were
 * already written holding the new value.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.obproxyops.OdpPasswordOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.obproxy.OdpPasswordOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractSetOdpProxyroPasswdTask implements Subtask {

    /**
     * Name of the OB cluster whose primary cluster entry supplies the password; each subclass
     * decides which context key it comes from.
     */
    public abstract String getClusterName(Context context);

    /**
     * Id of the obproxy cluster to write to; nullSafeGetCluster is given this value as returned.
     */
    public abstract Long getObProxyClusterId(Context context);

    @Override
    public String getName() {
        return "Set ob proxyro password to obproxy";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context context) {
        Long obproxyClusterId = getObProxyClusterId(context);
        String clusterName = getClusterName(context);
        ObproxyClusterEntity obproxyCluster = Beans.obproxyService().nullSafeGetCluster(obproxyClusterId);
        // The name is resolved to its primary cluster entry, and that entry's name is what the
        // operators write under.
        ObClusterEntity cluster = Beans.clusterDaoManager().getPrimaryCluster(clusterName);
        String proxyroPasswd = getProxyroPassword(cluster);

        // Both version checks return the context unchanged, so the step ends as done without
        // touching any server; a cluster whose oldest server reports a version before 4.0.0 stops
        // here, while 4.0.0 and later go on to the write.
        String minObProxyVersion = obproxyCluster.getMinObProxyVersion();
        // A null minimum version is logged as an empty obproxy cluster, meaning there is no server
        // to write to.
        if (minObProxyVersion == null) {
            log.info("Obproxy cluster {} is empty, just skip to set proxyro password of ob {}",
                    obproxyCluster.getName(), cluster.getName());
            return context;
        }
        if (ObSdkUtils.versionBefore(minObProxyVersion, "4.0.0")) {
            log.info("Obproxy cluster {} has obproxy server before version 4.0.0, not support ob level password",
                    obproxyCluster.getName());
            return context;
        }

        setObProxyroPasswdToObProxy(cluster, obproxyCluster, proxyroPasswd);
        return context;
    }

    private String getProxyroPassword(ObClusterEntity cluster) {
        CredentialService credentialService = Beans.credentialService();
        return credentialService.acquireObPassword(cluster.getName(), "sys", "proxyro");
    }

    private void setObProxyroPasswdToObProxy(ObClusterEntity obCluster, ObproxyClusterEntity obproxyCluster,
            String proxyroPasswd) {
        log.info("Set proxyro password of ob cluster {} to obproxy cluster:{}", obCluster.getName(),
                obproxyCluster.getName());
        Set<ObproxyServerEntity> servers = obproxyCluster.getServers();
        OdpPasswordOperatorFactory operatorFactory = Beans.odpPasswordOperatorFactory();
        // Servers are written one at a time in set order; an exception from any operator ends the
        // loop, leaving earlier servers written and later ones untouched.
        for (ObproxyServerEntity server : servers) {
            log.info("Set proxyro password to obproxy {}", server.getIp());
            OdpPasswordOperator operator = operatorFactory.createOperator(server);
            operator.updateProxyroPassword(obCluster.getName(), proxyroPasswd);
            log.info("Success to set proxyro password to obproxy {}", server.getIp());
        }
        log.info("Success to set proxyro password of ob cluster {} to obproxy cluster:{}", obCluster.getName(),
                obproxyCluster.getName());
    }

    @Override
    public Context rollback(Context context) {
        return context;
    }

    @Override
    public void cancel() {

    }
}
