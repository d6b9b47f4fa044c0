/*
 * Saves the metadb rows and host folders that the host task tests start from, and runs subtasks as
 * one task. saveHost is the base of the others: it makes the host's folder under the configured
 * root and saves the host in a VPC of its own. saveHostWithAgent adds an agent row and its
 * processes. saveCluster builds a one-zone, one-server cluster whose server host runs an observer,
 * plus its sys tenant and a root@sys credential. run chains the given subtasks in order, submits
 * them as one manual task and waits for its end, while savePackage stores a package row and its
 * content.
 */
package com.veldevel.ocp.service.task.business.host;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostAgentStatus;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.credential.SshType;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentEntity;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.compute.agent.HostAgentProcessService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.TemplateBuilder;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.credential.param.SshCredentialProperty;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageContentRepository;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageEntity;
import com.veldevel.ocp.core.metadb.repo.softwarepackage.SoftwarePackageRepository;

/**
 * Hosts, agents and credentials for the host task tests, and a way to run subtasks.
 */
@Component
public class HostTaskFixture {

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private VpcRepository vpcRepository;

    @Autowired
    private HostAgentRepository hostAgentRepository;

    @Autowired
    private HostAgentProcessService hostAgentProcessService;

    @Autowired
    private CredentialService credentialService;

    @Autowired
    private ClusterHostOperationService clusterHostOperationService;

    @Autowired
    private TaskInstanceManager taskInstanceManager;

    @Autowired
    private SoftwarePackageRepository softwarePackageRepository;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private SoftwarePackageContentRepository softwarePackageContentRepository;

    @Autowired
    private RemoteExecutorFactory remoteExecutorFactory;

    /**
     * Root directory under which each host gets a folder named by its IP address.
     */
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    /**
     * The host of the address, with its folder under the stand-in's root (made when missing).
     */
    public long saveHost(String ip) {
        // createDirectories does not fail when the folder already exists, so a second call for the
        // same address passes this step. Its IOException is rethrown unchecked.
        try {
            Files.createDirectories(Paths.get(standInRoot, ip));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Every host gets a new VPC, named with a nanoTime suffix to keep VPC names distinct.
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(ip);
        host.setSshPort(22);
        host.setStatus(HostStatus.AVAILABLE);
        // x86_64, the same architecture that savePackage gives every package.
        host.setArchitecture("x86_64");
        host.setVpc(vpc);
        return hostRepository.save(host).getId();
    }

    /**
     * A host with an AVAILABLE agent whose processes are recorded with the start mode.
     */
    public long saveHostWithAgent(String ip, HostAgentProcessStartMode startMode) {
        long hostId = saveHost(ip);
        saveAgent(hostId, startMode);
        return hostId;
    }

    /**
     * Saves an AVAILABLE agent at version 4.2.0, installed in /home/admin/ocp_agent, with manager
     * port 62888 and monitor port 62889. It then records the agent's processes for the start mode;
     * the agent row is saved before the processes are created.
     */
    public void saveAgent(long hostId, HostAgentProcessStartMode startMode) {
        HostAgentEntity agent = new HostAgentEntity();
        agent.setHostId(hostId);
        agent.setVersion("4.2.0");
        agent.setInstallHome("/home/admin/ocp_agent");
        agent.setManagerPort("62888");
        agent.setMonitorPort("62889");
        agent.setStatus(HostAgentStatus.AVAILABLE);
        hostAgentRepository.save(agent);
        hostAgentProcessService.createAgentProcess(hostId, startMode);
    }

    /**
     * Runs the agent's manager on the host, so that its agent answers.
     */
    public void runAgentManager(long hostId) {
        // Starts a process named ocp_mgragent from the bin folder of the install home that
        // saveAgent records.
        remoteExecutorFactory.createAgentExecutor(hostId).startProcess("ocp_mgragent",
                "/home/admin/ocp_agent/bin/ocp_mgragent");
    }

    /**
     * Saves a password SSH credential for user admin, bound to this one host, with validate set to
     * false, and returns its id.
     */
    public long saveSshCredential(long hostId) {
        CreateCredentialParam param = new CreateCredentialParam();
        param.setName("ssh" + System.nanoTime());
        param.setTargetType(AccessTargetType.HOST);
        param.setValidate(false);
        param.setSshCredentialProperty(SshCredentialProperty.builder().type(SshType.PASSWORD).username("admin")
                .passphrase("pw").hostIdList(List.of(hostId)).build());
        return credentialService.createOrReplaceCredential(param).getId();
    }

    /**
     * A RUNNING primary cluster with one zone, one server on a host of this address running its
     * observer, its sys tenant and the root@sys credential.
     */
    public ObClusterEntity saveCluster(String serverIp) {
        // The cluster is saved first, because the zone, server, tenant and credential below all
        // refer to it or to its id.
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("c" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setType(ObClusterType.PRIMARY);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        ObZoneEntity zone = new ObZoneEntity();
        zone.setCluster(cluster);
        zone.setName("zone1");
        zone.setStatus(ObZoneStatus.RUNNING);
        clusterDaoManager.save(zone);
        ObServerEntity server = new ObServerEntity();
        server.setCluster(cluster);
        server.setZone(zone);
        // Creates the server's host and starts its observer before the server row is saved, so the
        // row points at a host already running it.
        server.setHostId(saveHostRunningObserver(cluster, serverIp));
        server.setIp(serverIp);
        server.setPort(2882);
        server.setSqlPort(2881);
        server.setStatus(ObServerStatus.RUNNING);
        clusterDaoManager.save(server);
        // The sys tenant, with OB tenant id 1 in MYSQL mode.
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setObCluster(cluster);
        tenant.setName("sys");
        tenant.setObTenantId(1L);
        tenant.setMode(TenantMode.MYSQL);
        tenant.setStatus(TenantStatus.NORMAL);
        tenantDaoManager.saveTenant(tenant);
        saveObCredential(cluster.getId(), cluster.getName());
        // Returns the cluster read back by id rather than the object built here.
        return clusterDaoManager.nullSafeGetCluster(cluster.getId());
    }

    /**
     * A host of the address running an observer of the cluster at SQL port 2881; returns its id.
     */
    public long saveHostRunningObserver(ObClusterEntity cluster, String ip) {
        long hostId = saveHost(ip);
        // Install and run path /home/admin/oceanbase, user admin, SQL port 2881, svr port 2882 and
        // zone1, the same values that saveCluster gives its zone and server.
        clusterHostOperationService.startObServerProcess(hostId, cluster, ObPath.builder()
                .installPath("/home/admin/oceanbase").runPath("/home/admin/oceanbase").build(), "admin",
                StartObServerProcessParam.builder().serverIp(ip).sqlPort(2881).svrPort(2882).zoneName("zone1")
                        .build(), ObServerStartupMode.NORMAL);
        return hostId;
    }

    /**
     * The root@sys password of a cluster, which the cluster operators log in with.
     */
    public void saveObCredential(long clusterId, String clusterName) {
        // OB-targeted credential named with a nanoTime suffix and validate set to false; the
        // created credential is not returned.
        CreateCredentialParam param = new CreateCredentialParam();
        param.setName("ob" + System.nanoTime());
        param.setTargetType(AccessTargetType.OB);
        param.setValidate(false);
        param.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(clusterId)
                .clusterName(clusterName).tenantName("sys").username("root").password("pw").build());
        credentialService.createOrReplaceCredential(param);
    }

    public TaskInstance run(Context context, Subtask... subtasks) {
        // One template named with a nanoTime suffix holds the subtasks in the order given, so
        // run(ctx, A, B) chains A and then B. The tests read the end status from the instance that
        // TaskWait.waitForEnd gives back.
        TemplateBuilder builder = new TemplateBuilder().name("host test " + System.nanoTime());
        for (Subtask subtask : subtasks) {
            builder.andThen(subtask);
        }
        long id = taskInstanceManager.submitManualTask(builder.build(), context).getId();
        return TaskWait.waitForEnd(taskInstanceManager, id);
    }

    /**
     * Stores a package file named name-version-build.el7.x86_64.rpm in the metadb; returns its file
     * name.
     */
    public String savePackage(String name, String version, String build) {
        // Example: savePackage("ocp-agent-ce", "4.2.1", "123") stores and returns
        // "ocp-agent-ce-4.2.1-123.el7.x86_64.rpm".
        String fileName = name + "-" + version + "-" + build + ".el7.x86_64.rpm";
        SoftwarePackageEntity entity = new SoftwarePackageEntity();
        entity.setName(name);
        entity.setVersion(version);
        entity.setBuildNumber(build);
        entity.setArchitecture("x86_64");
        entity.setOperatingSystem("el7");
        entity.setFileName(fileName);
        // The content is the file name's own bytes, so the size equals its length; for the example
        // above that is 37, as every character is ASCII.
        byte[] content = fileName.getBytes();
        entity.setSize((long) content.length);
        // The package row is saved first to get the id that its content row refers to.
        Long id = softwarePackageRepository.save(entity).getId();
        SoftwarePackageContentEntity packageContent = new SoftwarePackageContentEntity();
        packageContent.setPackageId(id);
        packageContent.setContent(content);
        softwarePackageContentRepository.save(packageContent);
        return fileName;
    }
}
