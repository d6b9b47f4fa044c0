/*
 * Builds the connection settings for a cluster's sys tenant from values kept in a task Context.
 * buildRootConnectProperties reads the root sys password and hands it, with the MySQL super user,
 * to buildUserConnectPorperties. That method fills in the mode, cluster name, OB cluster id, VPC
 * and server addresses. buildPrimarySysConnectProperties starts from the root result and overrides
 * the mode, OB cluster id, password, VPC and address list with the primary-cluster keys. Each
 * with-call returns a ConnectProperties that is reassigned, so a dropped reassignment loses that
 * setting.
 */
package com.veldevel.ocp.service.task.util;

import static com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_NAME;
import static com.veldevel.ocp.core.task.common.ContextKey.CLUSTER_TYPE;
import static com.veldevel.ocp.core.task.common.ContextKey.CONNECTION_MODE;
import static com.veldevel.ocp.core.task.common.ContextKey.OB_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.OB_CONNECT_ADDRESS;
import static com.veldevel.ocp.core.task.common.ContextKey.OB_CONNECT_ADDRESS_LIST;
import static com.veldevel.ocp.core.task.common.ContextKey.OB_PRIMARY_CONNECT_ADDRESS_LIST;
import static com.veldevel.ocp.core.task.common.ContextKey.PRIMARY_CLUSTER_VPC_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.PRIMARY_OB_CLUSTER_ID;
import static com.veldevel.ocp.core.task.common.ContextKey.PRIMARY_ROOT_SYS_PASSWORD;
import static com.veldevel.ocp.core.task.common.ContextKey.ROOT_SYS_PASSWORD;
import static com.veldevel.ocp.core.util.ContextUtils.getContextList;
import static com.veldevel.ocp.core.util.ContextUtils.getContextLongValue;
import static com.veldevel.ocp.core.util.ContextUtils.getContextValue;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConnectPropertyUtils {

    public static ConnectProperties buildPrimarySysConnectProperties(Context context) {
        ConnectProperties connectProperties = buildRootConnectProperties(context);
        // The mode is forced to DIRECT, whatever CONNECTION_MODE held for the current cluster.
        connectProperties = connectProperties.withConnectionMode(ConnectionMode.DIRECT);

        String obClusterIdStr = ContextUtils.getContextValue(context, PRIMARY_OB_CLUSTER_ID);
        // PRIMARY_OB_CLUSTER_ID must hold a numeric string, because Long.valueOf throws
        // NumberFormatException on null, blank or non-numeric input.
        connectProperties = connectProperties.withObClusterId(Long.valueOf(obClusterIdStr));

        String rootSysPassword = ContextUtils.getContextValue(context, PRIMARY_ROOT_SYS_PASSWORD);
        // The password taken from ROOT_SYS_PASSWORD is replaced by the primary cluster's root
        // password.
        connectProperties = connectProperties.withPassword(rootSysPassword);

        String primaryClusterVpcId = ContextUtils.getContextValue(context, PRIMARY_CLUSTER_VPC_ID);
        // The VPC is overridden only when a primary VPC id is present; otherwise the VPC of the
        // current cluster stays in place.
        if (StringUtils.isNotBlank(primaryClusterVpcId)) {
            connectProperties = connectProperties.withVpcId(Long.valueOf(primaryClusterVpcId));
        }

        List<String> addrList = ContextUtils.getContextList(context, OB_PRIMARY_CONNECT_ADDRESS_LIST);
        // An empty or missing primary list keeps whatever address list came from
        // OB_CONNECT_ADDRESS_LIST.
        if (CollectionUtils.isNotEmpty(addrList)) {
            List<ObServerAddr> obServerAddrList = addrList.stream().map(ContextUtils::buildObServerAddr).collect(
                    Collectors.toList());
            connectProperties = connectProperties.withObsAddrList(obServerAddrList);
        }

        return connectProperties;
    }

    /**
     * Always connects to the "sys" tenant with the given credentials. It reads every setting from
     * the context, then adds the VPC, a single address and an address list, each only when its
     * source value is present.
     */
    public static ConnectProperties buildUserConnectPorperties(Context context, String username,
            String password) {
        String mode = getContextValue(context, CONNECTION_MODE);
        // A missing or empty mode falls back to DIRECT; otherwise the stored string is mapped with
        // ConnectionMode.fromValue.
        ConnectionMode connectionMode =
                StringUtils.isNotEmpty(mode) ? ConnectionMode.fromValue(mode) :
                        ConnectionMode.DIRECT;
        Long clusterId = getContextLongValue(context, CLUSTER_ID);
        String clusterName = getContextValue(context, CLUSTER_NAME);
        String obClusterIdStr = getContextValue(context, OB_CLUSTER_ID);
        String clusterType = getContextValue(context, CLUSTER_TYPE);
        Long obClusterId = null;
        // The OB cluster id is set only for STANDBY clusters; any other type leaves it null even
        // when OB_CLUSTER_ID is present.
        if (StringUtils.isNotBlank(obClusterIdStr) && ObClusterType.STANDBY.toString().equals(clusterType)) {
            obClusterId = Long.valueOf(obClusterIdStr);
        }

        ConnectProperties connectProperties = ConnectProperties.builder()
                .connectionMode(connectionMode)
                .tenantName("sys")
                .clusterName(clusterName)
                .obClusterId(obClusterId)
                .username(username)
                .password(password)
                .build();

        // use the VPC of the cluster being connected
        if (clusterId > 0) {
            // Only a positive cluster id triggers the lookup; zero or a negative id leaves the VPC
            // unset.
            connectProperties = connectProperties.withVpcId(
                    BeanUtils.getBean(ClusterDaoManager.class).nullSafeGetCluster(clusterId).getVpc().getId());
        }

        String obAddress = getContextValue(context, OB_CONNECT_ADDRESS);
        if (StringUtils.isNotEmpty(obAddress)) {
            // addr[0] is used as the host and addr[1] as the port, so the split must give at least
            // two parts and a numeric port.
            String[] addr = IPUtils.splitAddress(obAddress);
            connectProperties = connectProperties.withAddress(addr[0]).withPort(Integer.valueOf(addr[1]));
        }

        List<String> addrList = getContextList(context, OB_CONNECT_ADDRESS_LIST);
        // The single address and the list are independent, so both can end up set.
        if (CollectionUtils.isNotEmpty(addrList)) {
            List<ObServerAddr> obServerAddrList = addrList.stream().map(ContextUtils::buildObServerAddr).collect(
                    Collectors.toList());
            connectProperties = connectProperties.withObsAddrList(obServerAddrList);
        }
        return connectProperties;
    }

    /**
     * Uses the super user of the MySQL tenant mode with the password stored under
     * ROOT_SYS_PASSWORD.
     */
    public static ConnectProperties buildRootConnectProperties(Context context) {
        String rootSysPassword = getContextValue(context, ROOT_SYS_PASSWORD);
        return buildUserConnectPorperties(context, TenantMode.MYSQL.getSuperUser(), rootSysPassword);
    }

}
