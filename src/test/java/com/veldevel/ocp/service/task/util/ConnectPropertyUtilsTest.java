/*
 * Checks how ConnectPropertyUtils builds connection properties from a task Context. Root sys
 * properties come from this cluster's keys plus the VPC of the cluster saved in the metadata
 * store. Primary sys properties are built once the primary's keys are added. User properties are
 * built after the cluster type is switched. One Context is changed between these steps, so each
 * group of assertions depends on the keys set before it.
 */
package com.veldevel.ocp.service.task.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obsdk.connector.ConnectProperties;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.connector.ObServerAddr;

/**
 * The full context is needed because the VPC id is looked up through the cluster entity saved
 * here.
 */
@SpringBootTest
class ConnectPropertyUtilsTest {

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private VpcRepository vpcRepository;

    @Test
    void rootPropertiesComeFromTheContextAndTheClusterVpc() {
        // The nanoTime suffix keeps the VPC and cluster names distinct from those of earlier runs.
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpcRepository.save(vpc);
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("c" + System.nanoTime());
        // The entity and the context both hold 7, so the assertion of 7L holds whichever of the
        // two sources is read.
        cluster.setObClusterId(7L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setVpc(vpc);
        clusterDaoManager.save(cluster);

        Context context = new Context();
        context.put(ContextKey.CLUSTER_ID, cluster.getId());
        context.put(ContextKey.CLUSTER_NAME, cluster.getName());
        // Context values are strings, and the builder turns "7" into the long 7L.
        context.put(ContextKey.OB_CLUSTER_ID, "7");
        context.put(ContextKey.CLUSTER_TYPE, ObClusterType.STANDBY.toString());
        context.put(ContextKey.ROOT_SYS_PASSWORD, "pw");
        // The bracketed IPv6 entry is expected back as host ::1 with port 2883, which shows the
        // brackets are stripped before the port is split off.
        context.putList(ContextKey.OB_CONNECT_ADDRESS_LIST, List.of("10.0.0.1:2881", "[::1]:2883"));

        ConnectProperties root = ConnectPropertyUtils.buildRootConnectProperties(context);
        assertEquals(ConnectionMode.DIRECT, root.getConnectionMode());
        assertEquals("root", root.getUsername());
        assertEquals("sys", root.getTenantName());
        assertEquals("pw", root.getPassword());
        assertEquals(7L, root.getObClusterId());
        // The VPC id is found only through CLUSTER_ID, by way of the saved cluster and its VPC;
        // the context has no VPC key.
        assertEquals(vpc.getId(), root.getVpcId());
        assertEquals(List.of(new ObServerAddr("10.0.0.1", 2881), new ObServerAddr("::1", 2883)),
                root.getObsAddrList());

        // the primary's id, password and addresses replace this cluster's
        context.put(ContextKey.CONNECTION_MODE, "proxy");
        context.put(ContextKey.PRIMARY_OB_CLUSTER_ID, "5");
        context.put(ContextKey.PRIMARY_ROOT_SYS_PASSWORD, "primary-pw");
        context.putList(ContextKey.OB_PRIMARY_CONNECT_ADDRESS_LIST, List.of("10.0.0.9:2881"));
        ConnectProperties primary = ConnectPropertyUtils.buildPrimarySysConnectProperties(context);
        // Proxy mode is now set in the context, yet the primary's properties stay DIRECT.
        assertEquals(ConnectionMode.DIRECT, primary.getConnectionMode());
        assertEquals(5L, primary.getObClusterId());
        assertEquals("primary-pw", primary.getPassword());
        assertEquals(List.of(new ObServerAddr("10.0.0.9", 2881)), primary.getObsAddrList());

        // only a standby's own cluster id is kept
        context.put(ContextKey.CLUSTER_TYPE, ObClusterType.PRIMARY.toString());
        ConnectProperties user = ConnectPropertyUtils.buildUserConnectPorperties(context, "u", "p");
        // The "proxy" mode set in the earlier step now shows up here, in the user properties.
        assertEquals(ConnectionMode.PROXY, user.getConnectionMode());
        assertNull(user.getObClusterId());
    }
}
