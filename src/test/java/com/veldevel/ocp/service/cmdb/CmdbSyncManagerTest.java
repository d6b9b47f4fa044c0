package com.veldevel.ocp.service.cmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import com.veldevel.ocp.compute.host.HostCredentialManager;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.param.CreateIdcRequest;
import com.veldevel.ocp.compute.host.param.CreateRegionRequest;
import com.veldevel.ocp.core.constant.OcpConstant;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.model.host.Host;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.cmdb.standin.CmdbStandInServer;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;

@SpringBootTest
class CmdbSyncManagerTest {

    /**
     * Created by the static initializer when the class loads, so the server is running before the
     * registered suppliers call CMDB::getUrl.
     */
    private static final CmdbStandInServer CMDB = startCmdb();

    @DynamicPropertySource
    static void cmdb(DynamicPropertyRegistry registry) {
        registry.add("ocp.cmdb.enabled", () -> "true");
        registry.add("ocp.cmdb.host", CMDB::getUrl);
        registry.add("ocp.cmdb.app-name", () -> "ocp-test");
        registry.add("ocp.cmdb.sync-app-groups", () -> "pool");
        registry.add("ocp.cmdb.buffer-app-group", () -> "buffer");
        registry.add("ocp.cmdb.sync-interval", () -> "3600");
        // no clockdiff tool on these machines
        registry.add("ocp.operation.host.clock-diff-check.enabled", () -> "false");
    }

    @Autowired
    private CmdbSyncManager cmdbSyncManager;
    @Autowired
    private HostService hostService;
    @Autowired
    private HostCredentialManager hostCredentialManager;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private VpcRepository vpcRepository;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private RegionService regionService;
    @Autowired
    private IdcService idcService;
    @Autowired
    private CredentialService credentialService;
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void serversOfTheCmdbBecomeHostsAndHostsOfClustersAreWrittenBack() throws Exception {
        // nanoTime modulo 100000 gives at most five digits. It keeps the names, serial numbers and
        // host type of this run apart from those left by earlier runs.
        String suffix = String.valueOf(System.nanoTime() % 100000);
        // Random loopback addresses make it unlikely that these hosts match rows from earlier runs
        // against the same database.
        String clusterIp = randomLoopbackIp();
        String newIp = randomLoopbackIp();
        String otherNewIp = randomLoopbackIp();
        // Hosts are looked up under SYSTEM_VPC_ID, so a VPC is saved when none with that id exists
        // yet.
        if (vpcRepository.findById(OcpConstant.SYSTEM_VPC_ID).isEmpty()) {
            VpcEntity vpc = new VpcEntity();
            vpc.setName("system-default");
            vpcRepository.save(vpc);
        }
        String idc = "idc" + suffix;
        // The IDC name is what the new servers' idcAbbreviation refers to; the region is created
        // only if it is absent.
        idcService.createIdc(CreateIdcRequest.builder().name(idc).regionId(regionService.createRegionIfAbsent(
                CreateRegionRequest.builder().name("region" + suffix).build()).getId()).build());
        CreateCredentialParam credential = new CreateCredentialParam();
        credential.setTargetType(AccessTargetType.HOST);
        credential.setName("cmdb_host_credential");
        // With validation off, the credential is stored without being checked against any host;
        // its name is what each new host must carry at the end.
        credential.setValidate(false);
        credential.setSshCredentialProperty(SshCredentialProperty.builder().type(SshType.PASSWORD)
                .username("admin").passphrase("secret").build());
        credentialService.createOrReplaceCredential(credential);

        // a host of a cluster in this instance, known to the CMDB in another group
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(clusterIp);
        host.setSerialNumber("SN-A" + suffix);
        host.setSshPort(22);
        host.setStatus(HostStatus.ONLINE);
        host.setVpc(vpcRepository.findById(OcpConstant.SYSTEM_VPC_ID).orElseThrow());
        host = hostRepository.save(host);
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("cmdb" + suffix);
        cluster.setObClusterId(1L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        ObServerEntity server = new ObServerEntity();
        server.setCluster(cluster);
        server.setIp(host.getInnerIpAddress());
        server.setHostId(host.getId());
        server.setPort(2882);
        server.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(server);
        // The CMDB record for the cluster's host shares its serial number and IP, but sits in
        // group other with state buffer, so the sync must rewrite both fields.
        CMDB.addServer(Map.of("sn", "SN-A" + suffix, "ip", clusterIp, "appGroupName", "other",
                "appServerState", "buffer"));
        // two servers of a synced group that this instance does not know yet, of a new host type
        Files.createDirectories(Paths.get(standInRoot, newIp));
        Files.createDirectories(Paths.get(standInRoot, otherNewIp));
        // pool is the synced group named in the properties, registered under the app name
        // ocp-test.
        CMDB.addAppGroup("pool", "ocp-test");
        CMDB.addServer(Map.of("sn", "SN-B" + suffix, "ip", newIp, "idcAbbreviation", idc,
                "appGroupName", "pool", "appServerState", "ready", "hostType", "type" + suffix));
        CMDB.addServer(Map.of("sn", "SN-C" + suffix, "ip", otherNewIp, "idcAbbreviation", idc,
                "appGroupName", "pool", "appServerState", "ready", "hostType", "type" + suffix));

        cmdbSyncManager.syncHostInfo();

        // The written-back record is found by serial number; orElseThrow fails the test if the
        // CMDB no longer lists it.
        Map<String, Object> written = CMDB.getServers().stream().filter(s -> s.get("sn").equals("SN-A" + suffix))
                .findFirst().orElseThrow();
        assertEquals(cluster.getName(), written.get("appGroupName"));
        assertEquals("working_online", written.get("appServerState"));
        assertTrue(CMDB.getAppGroups().stream().anyMatch(g -> g.get("name").equals(cluster.getName())));
        // each new host is checked by a task in this round; its credential is recorded once that succeeded
        for (String ip : new String[] {newIp, otherNewIp}) {
            Host created = null;
            // For each IP, polls up to 600 times, 100 ms apart, so about a minute. It sleeps
            // before each lookup and stops once the host exists and has a credential.
            for (int i = 0; i < 600 && (created == null
                    || hostCredentialManager.getCredentialByHostId(created.getId()).isEmpty()); i++) {
                Thread.sleep(100);
                created = hostService.findByVpcIdAndInnerIpAddress(OcpConstant.SYSTEM_VPC_ID, ip);
            }
            // A null here means the host never appeared within the polling window.
            assertNotNull(created);
            assertEquals("cmdb_host_credential", hostCredentialManager.getCredentialByHostId(created.getId())
                    .orElseThrow().getName());
            // The architecture must also be filled in by the time the credential is recorded.
            assertNotNull(created.getArchitecture());
        }
    }

    /**
     * The second octet is between 20 and 249 (nextInt excludes its upper bound), so these
     * addresses never fall in 127.0.x.x, where CpuCoreBindServiceTest places its hosts; the last
     * two octets are between 1 and 249.
     */
    private static String randomLoopbackIp() {
        java.util.concurrent.ThreadLocalRandom random = java.util.concurrent.ThreadLocalRandom.current();
        return "127." + random.nextInt(20, 250) + "." + random.nextInt(1, 250) + "." + random.nextInt(1, 250);
    }

    /**
     * Wraps the checked IOException so it can run in a static field initializer; a failure there
     * makes the class fail to initialize.
     */
    private static CmdbStandInServer startCmdb() {
        try {
            return new CmdbStandInServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void stop() {
        CMDB.close();
    }
}
