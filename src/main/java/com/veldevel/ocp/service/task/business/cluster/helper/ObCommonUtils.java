/*
 * Helpers for reaching OB servers. One probes whether a SQL login as root succeeds on a server.
 * The others parse the cluster's rootservice_list parameter into RootServer objects, optionally
 * querying each listed server to mark it as leader or follower.
 */
package com.veldevel.ocp.service.task.business.cluster.helper;

import com.veldevel.ocp.common.util.IPUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.RootServerRole;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ObConnectTemplate;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObServer;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ObCommonUtils {

    private static final String RS_LIST_PARAM_NAME = "rootservice_list";

    public static boolean testObServerConnectable(ObServerEntity obServer, String rootSysPassword) {
        // Connects to the server's SQL port as root, within the VPC of the server's cluster, using
        // the password the caller passes in.
        ConnectProperties connectProperties = ConnectProperties.builder()
                .address(obServer.getIp())
                .port(obServer.getSqlPort())
                .username("root")
                .vpcId(obServer.getCluster().getVpc().getId())
                .password(rootSysPassword)
                .build();
        // The template is built only for its side effect. If construction completes, the server
        // counts as connectable; any exception counts as unreachable, and it is swallowed.
        try {
            new ObConnectTemplate(connectProperties);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static List<RootServer> getRsList(ObOperator operator) {
        return getRsList(operator, true);
    }

    public static List<RootServer> getRsListWithoutRole(ObOperator operator) {
        return getRsList(operator, false);
    }

    /**
     * Only the first value returned for the parameter is used. A null, empty or blank result
     * yields an empty list rather than an error.
     */
    private static List<RootServer> getRsList(ObOperator operator, final boolean withRole) {
        List<ObParameter> parameterList = operator.parameter().getClusterParameter(RS_LIST_PARAM_NAME);
        if (parameterList == null || parameterList.size() == 0 || StringUtils.isBlank(parameterList.get(0).getValue())) {
            return Collections.emptyList();
        }
        final String rsList = parameterList.get(0).getValue();

        // Entries are separated by ';'. For each entry, the first splitAddress separates the
        // server address part from the SQL port. The second split breaks that address part into IP
        // and server port. A non-numeric port makes Integer.valueOf throw NumberFormatException,
        // which aborts the whole list.
        return Stream.of(rsList.split(";")).map(s -> {
            final String[] arr1 = IPUtils.splitAddress(s);
            final String[] arr2 = IPUtils.splitAddress(arr1[0]);
            final String svr_ip = arr2[0];
            final Integer svr_port = Integer.valueOf(arr2[1]);
            final Integer sql_port = Integer.valueOf(arr1[1]);
            RootServer rootServer = new RootServer();
            // With roles requested, there is one getServer call per entry. A server reporting
            // getWithRootserver() true becomes LEADER, and any other becomes FOLLOWER.
            if (withRole) {
                final ObServer obServer = operator.cluster().getServer(svr_ip, svr_port);
                final RootServerRole role =
                        obServer.getWithRootserver() ? RootServerRole.LEADER : RootServerRole.FOLLOWER;
                rootServer.setRole(role);
            }
            rootServer.setAddress(IPUtils.serverName(svr_ip, svr_port));
            rootServer.setSql_port(sql_port);
            return rootServer;
        }).collect(Collectors.toList());
    }

}
