/*
 * Checks that reserving a host for a service records the service on the host and moves the host to
 * ONLINE, and that releasing it leaves no service and brings the host back to AVAILABLE. The host
 * is saved AVAILABLE in a new VPC, and each status is read back from the repository after the
 * manager changes it. The release has to name the same service type and name ("c1") that the
 * reservation used.
 */
package com.veldevel.ocp.compute.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;

@SpringBootTest
class HostServiceManagerTest {

    @Autowired
    private HostServiceManager hostServiceManager;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private VpcRepository vpcRepository;

    @Test
    void aHostIsReservedForAServiceAndReleased() {
        VpcEntity vpc = new VpcEntity();
        // System.nanoTime gives the VPC a name that differs between runs.
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        HostEntity host = new HostEntity();
        host.setInnerIpAddress("127.0.0.1");
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        host.setVpc(vpc);
        Long hostId = hostRepository.save(host).getId();

        // The reservation is keyed by host, service type and the name "c1"; the release below
        // passes the same three.
        hostServiceManager.reserveHost(hostId, HostServiceType.OB_CLUSTER, "c1", "4.2.1.0", null);
        assertEquals(List.of(HostServiceType.OB_CLUSTER), hostServiceManager.listServiceType(hostId));
        // The status is read from the repository, so this checks that the reservation wrote ONLINE
        // to the stored host.
        assertEquals(HostStatus.ONLINE, hostRepository.findById(hostId).orElseThrow().getStatus());

        hostServiceManager.unReserveHost(hostId, HostServiceType.OB_CLUSTER, "c1");
        // With its only reservation removed the host has no service left, and its status goes back
        // to AVAILABLE.
        assertFalse(hostServiceManager.isAnyServiceOnHost(hostId));
        assertEquals(HostStatus.AVAILABLE, hostRepository.findById(hostId).orElseThrow().getStatus());
        assertTrue(hostServiceManager.listServiceType(hostId).isEmpty());
    }
}
