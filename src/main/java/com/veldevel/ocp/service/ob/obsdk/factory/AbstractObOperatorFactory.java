/*
 * Builds SDK operators for a cluster by connecting as the cluster's "sys" tenant. It uses the
 * database user that each subclass supplies through getDbUser. Most public methods go through
 * buildConnectProperties and then one of the private getObOperator overloads. Before connecting,
 * those overloads check a failure state that ObSdkContext keeps per ConnectProperties, and they
 * record a failure whenever ConnectorInitFailedException is thrown, so later calls to a cluster
 * already marked failed are refused without a new connection attempt. The meta-db operator follows
 * the same failure rules but takes its settings from OcpMetaProperties instead of cluster records.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.property.OcpMetaProperties;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.ObSdkContext;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.exception.ConnectorInitFailedException;
import com.veldevel.ocp.obsdk.operator.ArbitrationOperator;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.CompactionOperator;
import com.veldevel.ocp.obsdk.operator.MViewOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ObOperators;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.ResourceOperator;
import com.veldevel.ocp.obsdk.operator.SessionOperator;
import com.veldevel.ocp.obsdk.operator.SqlExecuteOperator;
import com.veldevel.ocp.obsdk.operator.SqlTuningOperator;
import com.veldevel.ocp.obsdk.operator.StatsOperator;
import com.veldevel.ocp.obsdk.operator.TenantOperator;
import com.veldevel.ocp.obsdk.operator.monitor.ObMonitorOperator;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.util.ConnectUserPart;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
public abstract class AbstractObOperatorFactory {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private ConnectPropertiesBuilder connectPropertiesBuilder;

    @Autowired
    private OcpMetaProperties ocpMetaProperties;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private PropertyManager propertyManager;

    /**
     * Supplies the database user for every connection built here; buildConnectProperties and
     * createSingleServerSqlExecuteOperator reject a null value.
     */
    public abstract String getDbUser();

    /**
     * Passes realTime as true, so a cluster already marked failed is still tried, and then runs
     * listZones as a probe query. If building the operator fails, getObOperator has already turned
     * the error into UnexpectedException, so this catch only maps a ConnectorInitFailedException
     * thrown by the probe.
     */
    public ObOperator tryGetObOperator(Long clusterId, ConnectionMode connectionMode) {
        ConnectProperties connectProperties = buildConnectProperties(clusterId, connectionMode);
        try {
            ObOperator obOperator = getObOperator(connectProperties, true);
            obOperator.cluster().listZones();
            return obOperator;
        } catch (ConnectorInitFailedException e) {
            log.error("[AbstractObOperatorFactory] get ob connector failed, error message:{}", e.getMessage());
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_CONNECT_FAILED, connectProperties.getClusterName(),
                    connectProperties.getUsername());
        }
    }

    public ObOperator tryGetObOperator(Long clusterId) {
        // Passes a null connection mode through to buildConnectProperties.
        return tryGetObOperator(clusterId, null);
    }

    /**
     * Checks whether a password is stored for the sys tenant under getDbUser(). In the cloud setup
     * the lookup is keyed by cluster id, otherwise by cluster name. Any non-null password,
     * including an empty string, counts as existing.
     */
    public boolean checkSysCredentialExists(Long clusterId) {
        Validate.notNull(clusterId, "clusterId not set");
        ObTenantEntity tenantEntity = buildTenantSys(clusterId);
        String clusterName = tenantEntity.getObCluster().getName();
        String tenantName = tenantEntity.getName();
        String password;
        if (propertyManager.isObCloud()) {
            password = credentialService.acquireObPassword(clusterId, tenantName, getDbUser());
        } else {
            password = credentialService.acquireObPassword(clusterName, tenantName, getDbUser());
        }
        return (password != null);
    }

    /**
     * Uses realTime false, so a cluster already marked failed in ObSdkContext throws at once
     * without connecting.
     */
    public ObOperator createObOperator(Long clusterId) {
        ConnectProperties connectProperties = buildConnectProperties(clusterId, null);
        return getObOperator(connectProperties, false);
    }

    /**
     * With realTime true the cached failure check is skipped, but a new failure is still recorded
     * for later callers.
     */
    public ObOperator createObOperator(Long clusterId, boolean realTime) {
        ConnectProperties connectProperties = buildConnectProperties(clusterId, null);
        return getObOperator(connectProperties, realTime);
    }

    public ObOperator createObOperator(Long clusterId, ConnectionMode mode) {
        ConnectProperties connectProperties = buildConnectProperties(clusterId, mode);
        return getObOperator(connectProperties, false);
    }

    /**
     * Creates the monitor operator directly, with no ObSdkContext failure check and no failure
     * recording, so connector errors reach the caller unchanged.
     */
    public ObMonitorOperator createObMonitorOperator(Long clusterId) {
        ConnectProperties connectProperties = buildConnectProperties(clusterId, null);
        return ObOperators.newObMonitorOperator(connectProperties);
    }

    /**
     * Targets a single server: it takes that server's cluster for the sys tenant and connects to
     * the server's own IP.
     */
    public SqlExecuteOperator createSingleServerSqlExecuteOperator(Long serverId) {
        String dbUser = getDbUser();
        ObServerEntity obServerEntity = clusterDaoManager.nullSafeGetServer(serverId);
        // Must come before getCluster().getId() so that a server without a cluster fails with this
        // message instead of a NullPointerException.
        Validate.notNull(obServerEntity.getCluster(), "cluster not set");
        Long clusterId = obServerEntity.getCluster().getId();
        String svrIp = obServerEntity.getIp();
        Validate.notNull(clusterId, "clusterId not set");
        Validate.notNull(svrIp, "svrIp not set");
        Validate.notNull(dbUser, "dbUser not set");
        ObTenantEntity tenantEntity = buildTenantSys(clusterId);
        ConnectProperties connectProperties =
                connectPropertiesBuilder.buildSingleServerConnectProperties(tenantEntity, dbUser, svrIp);
        return getObOperator(connectProperties, false).sqlExecute();
    }

    /**
     * Selects the (printSql, properties) overload with printSql false. That overload always
     * honours a cached failure, since it has no realTime option.
     */
    public ObOperator createObOperatorWithoutSqlLog(Long clusterId) {
        ConnectProperties connectProperties = buildConnectProperties(clusterId, null);
        return getObOperator(false, connectProperties);
    }

    /**
     * Get meta-db cluster's ob operator.
     *
     * @return metadb operator
     */
    public ObOperator getMetaClusterOperator() {
        OcpClusterProperty.MetaDbProperties metaDbProperties = ocpMetaProperties.getMetaDbProperties();
        // Splits the configured meta-db user name into username, tenant and cluster parts.
        ConnectUserPart part = ConnectUserPart.of(metaDbProperties.getUsername());
        // a cluster part in the user name means the connection goes through a proxy
        ConnectionMode mode = StringUtils.isEmpty(part.cluster) ? ConnectionMode.DIRECT : ConnectionMode.PROXY;
        // The configured port is a string. Integer.parseInt throws NumberFormatException if it is
        // null or not numeric.
        ConnectProperties connectProperties = ConnectProperties.builder()
                .connectionMode(mode)
                .address(metaDbProperties.getHost())
                .port(Integer.parseInt(metaDbProperties.getPort()))
                .username(part.username)
                .tenantName(part.tenant)
                .clusterName(part.cluster)
                .password(metaDbProperties.getPassword())
                .database(metaDbProperties.getDatabase())
                .build();

        // Uses the same per-properties failure cache as cluster operators, so one failed meta-db
        // connect blocks later calls.
        if (ObSdkContext.connectFailed(connectProperties)) {
            log.info("get connect state from obsdk context, state: false, connectProperties:{}", connectProperties);
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_CONNECT_FAILED, connectProperties.getClusterName(),
                    connectProperties.getUsername());
        }
        try {
            return ObOperators.newMetaOperator(connectProperties);
        } catch (ConnectorInitFailedException e) {
            // Marks these properties as failed so that later calls are refused by the check above.
            ObSdkContext.setConnectState(connectProperties, false);
            log.error("[AbstractObOperatorFactory] create operator failed, error message:{}", e.getMessage());
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_CONNECT_FAILED, connectProperties.getClusterName(),
                    connectProperties.getUsername());
        }
    }

    /**
     * Differs from the other overload only in the order of its parameters. This one always checks
     * the cache and controls SQL printing.
     */
    private ObOperator getObOperator(boolean printSql, ConnectProperties connectProperties) {
        if (ObSdkContext.connectFailed(connectProperties)) {
            log.info("get connect state from obsdk context, state: false, connectProperties:{}", connectProperties);
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_CONNECT_FAILED, connectProperties.getClusterName(),
                    connectProperties.getUsername());
        }
        try {
            return ObOperators.newObOperator(connectProperties, printSql);
        } catch (ConnectorInitFailedException e) {
            ObSdkContext.setConnectState(connectProperties, false);
            log.error("[AbstractObOperatorFactory] create operator failed, error message:{}", e.getMessage());
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_CONNECT_FAILED, connectProperties.getClusterName(),
                    connectProperties.getUsername());
        }
    }

    /**
     * When realTime is true the cached failure state is ignored. Unlike the other paths, this one
     * keeps the connector exception as the cause of the UnexpectedException.
     */
    private ObOperator getObOperator(ConnectProperties connectProperties, boolean realTime) {
        if (!realTime && ObSdkContext.connectFailed(connectProperties)) {
            log.info("get connect state from obsdk context, state: false, connectProperties:{}", connectProperties);
            throw new UnexpectedException(ErrorCodes.OB_CLUSTER_CONNECT_FAILED, connectProperties.getClusterName(),
                    connectProperties.getUsername());
        }
        try {
            return ObOperators.newObOperator(connectProperties);
        } catch (ConnectorInitFailedException e) {
            // Records the failure even on a realTime attempt, so non-realTime callers then fail
            // fast.
            ObSdkContext.setConnectState(connectProperties, false);
            log.error("[AbstractObOperatorFactory] create operator failed, error message:{}", e.getMessage());
            throw new UnexpectedException(e, ErrorCodes.OB_CLUSTER_CONNECT_FAILED, connectProperties.getClusterName(),
                    connectProperties.getUsername());
        }
    }

    /**
     * Each convenience method below builds a new ObOperator on every call and returns one of its
     * sub-operators. Nothing is cached in this class.
     */
    public ClusterOperator createClusterOperator(Long clusterId) {
        return createObOperator(clusterId).cluster();
    }

    public ClusterOperator createClusterOperator(Long clusterId, ConnectionMode mode) {
        return createObOperator(clusterId, mode).cluster();
    }

    public ClusterOperator createClusterOperatorWithoutSqlLog(Long clusterId) {
        return createObOperatorWithoutSqlLog(clusterId).cluster();
    }

    public TenantOperator createTenantOperator(Long clusterId) {
        return createObOperator(clusterId).tenant();
    }

    public SessionOperator createSessionOperator(Long clusterId) {
        return createObOperator(clusterId).session();
    }

    public MViewOperator createMViewOperator(Long clusterId) {
        return createObOperator(clusterId).mView();
    }

    public ParameterOperator createParameterOperator(Long clusterId) {
        return createObOperator(clusterId).parameter();
    }

    public ResourceOperator createResourceOperator(Long clusterId) {
        return createObOperator(clusterId).resource();
    }

    public ResourceOperator createResourceOperator(Long clusterId, ConnectionMode connectionMode) {
        return createObOperator(clusterId, connectionMode).resource();
    }

    public ResourceOperator createResourceOperatorWithoutSqlLog(Long clusterId) {
        return createObOperatorWithoutSqlLog(clusterId).resource();
    }

    public ArbitrationOperator createArbitrationOperator(Long clusterId) {
        return createObOperator(clusterId).arbitration();
    }

    public StatsOperator createStatsOperator(Long clusterId) {
        return createObOperator(clusterId).stats();
    }

    public SqlTuningOperator createSqlTuningOperator(Long clusterId) {
        return createObOperator(clusterId).sqlTuning();
    }

    public SqlExecuteOperator createSqlExecuteOperator(Long clusterId) {
        return createObOperator(clusterId).sqlExecute();
    }

    public CompactionOperator createCompactionOperator(Long clusterId) {
        return createObOperator(clusterId).compaction();
    }

    /**
     * Validates the inputs, then builds the properties for the sys tenant of the cluster. The mode
     * may be null, which is how most callers here invoke it.
     */
    protected ConnectProperties buildConnectProperties(Long clusterId, ConnectionMode mode) {
        String dbUser = getDbUser();
        Validate.notNull(clusterId, "clusterId not set");
        Validate.notNull(dbUser, "dbUser not set");
        ObTenantEntity tenantEntity = buildTenantSys(clusterId);
        return connectPropertiesBuilder.buildConnectProperties(tenantEntity, dbUser, mode);
    }

    /**
     * Builds an in-memory tenant entity instead of loading one. Only the cluster comes from the
     * DAO; the name "sys" and the MYSQL mode are fixed.
     */
    private ObTenantEntity buildTenantSys(Long clusterId) {
        ObClusterEntity clusterEntity = clusterDaoManager.nullSafeGetCluster(clusterId);
        ObTenantEntity entity = new ObTenantEntity();
        entity.setName("sys");
        entity.setMode(TenantMode.MYSQL);
        entity.setObCluster(clusterEntity);
        return entity;
    }

}
