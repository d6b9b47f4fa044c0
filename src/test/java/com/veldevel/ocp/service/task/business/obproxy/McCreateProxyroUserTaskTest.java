package com.veldevel.ocp.service.task.business.obproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.constant.ob.cluster.RootServerRole;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.model.ob.RootServer;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.util.ClusterModelMapper;
import com.veldevel.ocp.obsdk.accessor.ObAccessors;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * In multi-cluster mode the user is created through the root servers of the primary cluster.
 */
@SpringBootTest(properties = "ocp.multi-cluster.enabled=true")
class McCreateProxyroUserTaskTest {

    @Autowired
    private HostTaskFixture fixture;
    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Test
    void theProxyroUserIsCreatedThroughTheRootServersOfThePrimaryCluster() {
        ObClusterEntity cluster = fixture.saveCluster("127.0.11.6");
        RootServer rootServer = new RootServer();
        // The address carries port 2882, while the SQL port is set apart as 2881, the port the
        // check below connects to.
        rootServer.setAddress("127.0.11.6:2882");
        rootServer.setRole(RootServerRole.LEADER);
        rootServer.setSql_port(2881);
        // The JSON is built from the cluster's name, obClusterId, type and the single root server,
        // and is stored against the entity id.
        clusterDaoManager.updateRootServerJson(cluster.getId(), ClusterModelMapper.buildRootserverJson(
                cluster.getName(), cluster.getObClusterId(), cluster.getType(), List.of(rootServer)));
        Context context = new Context();
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        context.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, "proxyro-pw");

        assertEquals(TaskState.SUCCESSFUL, fixture.run(context, new CreateProxyroUserTask()).getStatus());

        assertTrue(ObAccessors.newUserAccessor(ConnectProperties.builder().clusterName(cluster.getName())
                .tenantName("sys").username("root").address("127.0.11.6").port(2881).build())
                .listUsernames().contains("proxyro"));
    }
}
