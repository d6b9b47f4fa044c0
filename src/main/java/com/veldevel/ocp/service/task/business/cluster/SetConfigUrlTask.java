/*
 * Abstract subtask that sets a cluster's obconfig_url parameter to a config server URL and keeps
 * the previous value so rollback can restore it. Subclasses supply the ObOperator and may override
 * how the cluster name is read. run takes the URL from OB_CONFIG_URL or builds one from the config
 * address and cluster name. It then saves the old value in OLD_CONFIG_URL, sets the new one, has
 * the rootserver host report replicas, and publishes a cache refresh event for the cluster name.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.configurl.event.RefreshClusterCacheEvent;
import com.veldevel.ocp.core.distributed.event.DistributedEventPublisher;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.helper.ClusterOperationUtils;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public abstract class SetConfigUrlTask implements Subtask {

    /**
     * Both run and rollback call this, so a subclass must be able to resolve the operator from the
     * context alone.
     */
    public abstract ObOperator getObOperator(Context context);

    /**
     * The name read here is both the ObRegion value in a built URL and the key of the cache
     * refresh event.
     */
    public String getClusterName(Context context) {
        return ContextUtils.getContextValue(context, ContextKey.CLUSTER_NAME);
    }

    private static final String CONFIG_URL_PARAM_NAME = "obconfig_url";

    @Override
    public int getDefaultTimeout() {
        return 60;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        Long clusterId = context.getLong(ContextKey.CLUSTER_ID);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        // The entity is used here only for its VPC when the URL has to be built.
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        String clusterName = getClusterName(context);
        Validate.notEmpty(clusterName, "clusterName address is null or empty");

        String obConfigUrl = ContextUtils.getContextValue(context, ContextKey.OB_CONFIG_URL);
        // An OB_CONFIG_URL already in the context takes precedence. The URL is built only when
        // that value is empty: address A and name "c1" give
        // "A/services?Action=ObRootServiceInfo&...&ObRegion=c1".
        if (StringUtils.isEmpty(obConfigUrl)) {
            String configAddress = ClusterOperationUtils.getConfigAddress(context, clusterEntity.getVpc());
            Validate.notEmpty(configAddress, "configAddress is null or empty");
            obConfigUrl = String.format(
                    "%s/services?Action=ObRootServiceInfo&User_ID=alibaba&UID=ocpmaster&ObRegion=%s",
                    configAddress, clusterName);
        }
        ObOperator operator = getObOperator(context);
        // The old value is saved before the new one is set. Rollback reads OLD_CONFIG_URL and
        // restores nothing when it is empty.
        String oldConfigUrl = getConfigUrl(operator);
        context.put(ContextKey.OLD_CONFIG_URL.getValue(), oldConfigUrl);
        setConfigUrl(operator, obConfigUrl);
        log.info("set config url, oldConfigUrl={}, newConfigUrl={}", oldConfigUrl, obConfigUrl);
        // Replicas are reported after the parameter change, through the server that hosts the
        // rootserver.
        reportReplica(operator);
        DistributedEventPublisher eventPublisher = BeanUtils.getBean(DistributedEventPublisher.class);
        eventPublisher.publishEvent(new RefreshClusterCacheEvent(clusterName));
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // If run failed before saving the old URL, this entry is empty and rollback leaves the
        // parameter untouched.
        String oldConfigUrl = ContextUtils.getContextValue(context, ContextKey.OLD_CONFIG_URL);
        if (StringUtils.isNotEmpty(oldConfigUrl)) {
            log.info("set config url back to: {}", oldConfigUrl);
            ObOperator operator = getObOperator(context);
            setConfigUrl(operator, oldConfigUrl);
        }
        return context;
    }

    private String getConfigUrl(ObOperator operator) {
        List<ObParameter> parameterList = operator.parameter().getClusterParameter(CONFIG_URL_PARAM_NAME);
        // Only the value of the first returned row is used. An empty result list makes get(0)
        // throw.
        return parameterList.get(0).getValue();
    }

    private void setConfigUrl(ObOperator operator, String newConfigUrl) {
        operator.parameter().setClusterParameter(CONFIG_URL_PARAM_NAME, newConfigUrl);
    }

    private void reportReplica(ObOperator operator) {
        List<ObServer> obServerList = operator.cluster().listServers();
        // Picks the first server flagged as holding a rootserver. If no server is flagged, an
        // UnexpectedException with OB_CLUSTER_ROOT_SERVER_NOT_FOUND is thrown, and by then the URL
        // has already been changed.
        ObServer targetServer = obServerList.stream()
                .filter(ObServer::getWithRootserver)
                .findFirst()
                .orElseThrow(() -> ExceptionUtils.newException(UnexpectedException.class,
                        ErrorCodes.OB_CLUSTER_ROOT_SERVER_NOT_FOUND));

        operator.cluster().reportReplica(targetServer.getSvrIp(), targetServer.getSvrPort());
    }
}
