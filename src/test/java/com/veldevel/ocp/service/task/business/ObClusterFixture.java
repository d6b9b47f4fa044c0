package com.veldevel.ocp.service.task.business;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.model.ClusterAttributes;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.CreateTenantInput;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockClusterTenantOperator;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockTopologyClusterOperator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * A running cluster in the metadb for tests: one zone "zone1" with one server on a host of its own, its
 * observer started there; tenants are created in the cluster.
 */
@Component
public class ObClusterFixture {

    /**
     * Shared by every instance in the JVM; saveHost maps it to a last octet from 1 to 250, so
     * addresses repeat after 250 hosts and a reused folder is emptied again.
     */
    private static final AtomicInteger HOSTS = new AtomicInteger();
    /**
     * Monitor account stored for the sys tenant next to root.
     */
    private static final String MONITOR_USER = "ocp_monitor";

    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private HostRepository hostRepository;
    @Autowired
    private VpcRepository vpcRepository;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private ClusterHostOperationService clusterHostOperationService;
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    /**
     * The paths, user and ports of the fixture's clusters.
     */
    public static ClusterAttributes attributes() {
        // These ports and paths must agree with what saveClusterWithServer puts on the server row
        // and in the start parameters: SQL port 2881 and server port 2882.
        ClusterAttributes attributes = new ClusterAttributes();
        attributes.setInstallPath("/home/admin/oceanbase");
        attributes.setRunPath("/home/admin/oceanbase");
        attributes.setDataDiskPath("/data/1");
        attributes.setLogDiskPath("/data/log1");
        attributes.setOperatingSystemUser("admin");
        attributes.setSqlPort(2881);
        attributes.setSvrPort(2882);
        return attributes;
    }

    /**
     * Returns the server as re-read from the metadb after its process was started, not the object
     * built here.
     */
    public ObServerEntity saveClusterWithServer() {
        ClusterAttributes attributes = attributes();
        ObClusterEntity cluster = new ObClusterEntity();
        // The nanoTime suffix keeps cluster names distinct across calls; the OB cluster id is 1
        // for every cluster built here.
        cluster.setName("c" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setObVersion("4.2.1.0");
        cluster.setStatus(ObClusterStatus.RUNNING);
        cluster.setAttributesJson(JsonUtils.toJsonString(attributes));
        // Saved before the credentials, because saveCredential reads the cluster's id and name.
        clusterDaoManager.save(cluster);
        // Credentials for root and the monitor user in the sys tenant.
        saveCredential(cluster, "sys", "root");
        saveCredential(cluster, "sys", MONITOR_USER);
        ObZoneEntity zone = new ObZoneEntity();
        zone.setCluster(cluster);
        zone.setName("zone1");
        zone.setStatus(ObZoneStatus.RUNNING);
        clusterDaoManager.save(zone);
        // Each call creates a new host, so the cluster's one server is alone on it.
        HostEntity host = saveHost();
        ObServerEntity server = new ObServerEntity();
        server.setCluster(cluster);
        server.setZone(zone);
        server.setHostId(host.getId());
        server.setIp(host.getInnerIpAddress());
        server.setPort(2882);
        server.setSqlPort(2881);
        server.setInstallPath(attributes.getInstallPath());
        server.setRunPath(attributes.getRunPath());
        server.setRunUser("admin");
        server.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(server);
        // Starts the observer on the host with the cluster's install, run, data and log paths and
        // the same ports as the server row.
        clusterHostOperationService.startObServerProcess(host.getId(), cluster,
                ObPath.builder().installPath(attributes.getInstallPath()).runPath(attributes.getRunPath())
                        .dataPath(attributes.getDataDiskPath()).logPath(attributes.getLogDiskPath()).build(),
                "admin", StartObServerProcessParam.builder().serverIp(server.getIp()).sqlPort(2881).svrPort(2882)
                        .zoneName("zone1").build(), ObServerStartupMode.NORMAL);
        // Reading the server back gives the caller its stored state after the start.
        return clusterDaoManager.nullSafeGetServer(server.getId());
    }

    /**
     * A host whose folder under the agent stand-in's root starts empty.
     */
    public HostEntity saveHost() {
        String ip = "127.0.18." + (HOSTS.incrementAndGet() % 250 + 1);
        try {
            // Deleting and recreating the folder removes files left there by earlier runs on the
            // same address.
            FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
            Files.createDirectories(Paths.get(standInRoot, ip));
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        // Each host gets its own VPC, which is saved first so the host can refer to it.
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(ip);
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        host.setVpc(vpc);
        return hostRepository.save(host);
    }

    /**
     * The tenant created in the cluster (nothing in the program creates one but a standby), and its
     * record.
     */
    public ObTenantEntity saveTenant(ObClusterEntity cluster, String name) {
        // Tenant with one full replica in zone1 and MySQL mode, matching the single zone of
        // saveClusterWithServer.
        CreateTenantInput input = new CreateTenantInput();
        input.setName(name);
        input.setPrimaryZone("zone1");
        input.setLocality("FULL{1}@zone1");
        input.setMode("MYSQL");
        // The mock operator is keyed by the cluster's name and OB cluster id, so the tenant is
        // created in that cluster; the id it returns becomes the record's OB tenant id.
        return saveTenant(cluster, name, new MockClusterTenantOperator(
                MockTopologyClusterOperator.key(cluster.getName(), cluster.getObClusterId())).createTenant(input).getTenantId());
    }

    /**
     * Records a tenant with the given OB tenant id, without creating it in the cluster, in MySQL
     * mode and NORMAL status, plus a root credential for it.
     */
    public ObTenantEntity saveTenant(ObClusterEntity cluster, String name, Long obTenantId) {
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setObCluster(cluster);
        tenant.setName(name);
        tenant.setObTenantId(obTenantId);
        tenant.setMode(TenantMode.MYSQL);
        tenant.setStatus(TenantStatus.NORMAL);
        tenantDaoManager.saveTenant(tenant);
        saveCredential(cluster, name, "root");
        return tenant;
    }

    /**
     * Stores an OB JDBC credential with validation turned off and password "pass"; its name has
     * the form user@tenant#cluster, for example ocp_monitor@sys#c123.
     */
    private void saveCredential(ObClusterEntity cluster, String tenantName, String username) {
        CreateCredentialParam param = new CreateCredentialParam();
        param.setTargetType(AccessTargetType.OB);
        param.setValidate(false);
        param.setName(username + "@" + tenantName + "#" + cluster.getName());
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                .clusterName(cluster.getName()).tenantName(tenantName).username(username).password("pass").build());
        credentialService.createCredential(param);
    }

    /**
     * The task once it has ended; fails after the given seconds.
     */
    public static TaskInstance waitForEnd(TaskInstanceManager manager, long taskId, int seconds) {
        // Polls every 100 ms, for seconds × 10 rounds: 240 seconds gives 2400 polls, plus the time
        // each query takes.
        for (int i = 0; i < seconds * 10; i++) {
            TaskInstance task = manager.getTaskInstance(taskId);
            if (task.getStatus().isTerminateState()) {
                return task;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Interruption ends the wait with an unchecked exception.
                throw new IllegalStateException(e);
            }
        }
        // Reached when no poll saw a terminal state in time.
        throw new IllegalStateException("task " + taskId + " did not end");
    }
}
