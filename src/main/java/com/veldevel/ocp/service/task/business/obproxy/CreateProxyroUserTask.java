/*
 * Makes sure a "proxyro" account exists in a cluster's sys tenant with the SELECT global
 * privilege, using the password carried in the task context. run lists existing users and creates
 * the account only when it is absent, recording a flag keyed by the subtask instance id. rollback
 * drops the account only when that flag is present. Both methods get a sys-tenant user accessor
 * from createSysUserAccessor. In multi-cluster mode it connects remotely as root; otherwise it
 * works from metadb cluster and tenant entities.
 */
package com.veldevel.ocp.service.task.business.obproxy;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.ha.mc.McConnectPropertiesBuilder;
import com.veldevel.ocp.obops.cluster.McObClusterAdapter;
import com.veldevel.ocp.obops.cluster.model.Cluster;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.accessor.UserAccessor;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;
import com.veldevel.ocp.obsdk.enums.MysqlGlobalPrivilege;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CreateProxyroUserTask implements Subtask {

    /**
     * The prefix is joined with the subtask instance id, so instance 42 stores
     * "CREATE_USER_FLAG_42" = "true". This keeps flags from different subtask instances sharing
     * one context apart.
     */
    private static final String CREATE_USER_FLAG = "CREATE_USER_FLAG";

    @Override
    public String getName() {
        return "Create proxyro user for ob task";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        String username = "proxyro";
        String clusterName = ContextUtils.get(
                ctx,
                ContextKey.CLUSTER_NAME,
                ContextKey.CLUSTER_NAMES);
        log.info("Begin to create user:{} for cluster:{}", username, clusterName);

        String proxyroPasswd = ContextUtils.getContextValue(ctx, ContextKey.OBPROXY_PROXYRO_PASSWORD);
        UserAccessor userAccessor = createSysUserAccessor(clusterName);
        List<String> usernames = userAccessor.listUsernames();
        // This is an exact string match against the listed usernames. A differently cased
        // "proxyro" would count as absent.
        if (!usernames.contains(username)) {
            // Remember that the user was created here so rollback only drops users this task created
            ctx.put(CREATE_USER_FLAG + "_" + ctx.get(ContextKey.SUB_TASK_INSTANCE_ID), String.valueOf(true));
            // The flag is set before creation, so if createUser, alterPassword or the grant
            // throws, rollback will still try to drop the user.
            userAccessor.createUser(username, proxyroPasswd);
            userAccessor.alterPassword(username, proxyroPasswd);
            // Only the SELECT global privilege is granted, and nothing broader.
            userAccessor.grantGlobalPrivilege(username, Collections.singletonList(MysqlGlobalPrivilege.SELECT));
        } else {
            // An existing user's password and privileges are left as they are. Since no flag is
            // written, rollback will not drop this user.
            log.info("User:{} is already exists, just skip", username);
        }
        log.info("Success to create user:{} for cluster:{}", username, clusterName);
        return ctx;
    }

    private UserAccessor createSysUserAccessor(String clusterName) {
        OcpClusterProperty ocpClusterProperty = Beans.ocpClusterProperty();
        // The mode decides where cluster topology comes from: a remote primary cluster in
        // multi-cluster mode, or the local metadb otherwise.
        if (ocpClusterProperty.isMultiClusterModeEnabled()) {
            return createMcSysUserAccessor(clusterName);
        } else {
            // This path resolves the primary cluster by name, then that cluster's sys tenant by
            // cluster id, and builds the accessor from the tenant entity.
            ObClusterEntity primaryCluster = Beans.clusterDaoManager().getPrimaryCluster(clusterName);
            ObAccessorFactory obAccessorFactory = BeanUtils.getBean(ObAccessorFactory.class);
            ObTenantEntity sysTenant = BeanUtils.getBean(TenantDaoManager.class)
                    .getSysTenant(primaryCluster.getId());
            return obAccessorFactory.createObAccessor(sysTenant).user();
        }
    }

    /**
     * Connects to the remote primary cluster's root servers directly. Each server becomes an
     * address and port pair built from its IP and SQL port, and sys connect properties are built
     * for the "root" user over that list.
     */
    private UserAccessor createMcSysUserAccessor(String clusterName) {
        ObAccessorFactory obAccessorFactory = new ObAccessorFactory();
        McObClusterAdapter mcObClusterAdapter = BeanUtils.getBean(McObClusterAdapter.class);
        Cluster primaryCluster = mcObClusterAdapter.getRemotePrimaryCluster(clusterName);

        McConnectPropertiesBuilder propertiesBuilder = BeanUtils.getBean(McConnectPropertiesBuilder.class);
        List<ObServerAddr> serverAddrs = primaryCluster.getRootServers().stream().
                map(server -> ObServerAddr.builder().address(server.getSvrIp()).port(server.getSql_port()).build()).
                collect(Collectors.toList());
        ConnectProperties properties = propertiesBuilder.buildSysConnectProperties(clusterName, "root", serverAddrs);
        return obAccessorFactory.createObAccessor(properties).user();
    }

    @Override
    public Context rollback(Context ctx) {

        String createUserFlag = ctx.get(CREATE_USER_FLAG + "_" + ctx.get(ContextKey.SUB_TASK_INSTANCE_ID));
        // Without the flag, either the user already existed or run never reached creation, so
        // nothing is dropped.
        if (StringUtils.isNotEmpty(createUserFlag)) {
            String username = "proxyro";
            try {
                log.info("Begin to drop user:{}", username);
                // Rollback reads the cluster name the same way run does, from CLUSTER_NAME or CLUSTER_NAMES.
                String clusterName = ContextUtils.get(
                        ctx,
                        ContextKey.CLUSTER_NAME,
                        ContextKey.CLUSTER_NAMES);
                UserAccessor userAccessor = createSysUserAccessor(clusterName);
                userAccessor.dropUser(username);
                log.info("Success to drop user:{}", username);
            } catch (Exception ex) {
                log.warn("Failed to drop user:{}, ex:{}", username, ex);
            }
        }
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
