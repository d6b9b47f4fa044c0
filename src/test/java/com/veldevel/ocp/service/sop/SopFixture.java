/*
 * Builds metadb rows and host folders for SOP tests and logs in a user. It reads every bean it
 * needs from the application context once, in the constructor. arbitrationTarget and
 * observerDataRebuildTarget each create a new, uniquely named cluster and return a target map for
 * an SOP. The latter also starts observer processes through the host operation service and creates
 * a tenant through the mock tenant operator. server, setServerStatus and setHostStatus read or
 * change those rows afterwards, and host creates host rows with emptied folders.
 */
package com.veldevel.ocp.service.sop;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObZoneStatus;
import com.veldevel.ocp.core.constant.ob.tenant.TenantStatus;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.metadb.repo.iam.RoleEntity;
import com.veldevel.ocp.core.metadb.repo.iam.RoleRepository;
import com.veldevel.ocp.core.metadb.repo.iam.UserEntity;
import com.veldevel.ocp.core.metadb.repo.iam.UserRepository;
import com.veldevel.ocp.core.metadb.repo.organization.entity.OrganizationEntity;
import com.veldevel.ocp.core.metadb.repo.organization.repository.OrganizationRepository;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantZoneUnitQuotaEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObUnitSpecEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObZoneEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantZoneUnitQuotaRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.core.security.util.SecurityUtils;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.param.StartObServerProcessParam;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obsdk.operator.tenant.model.CreateTenantInput;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantArbitrationStatus;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockClusterTenantOperator;
import com.veldevel.ocp.service.ob.obsdk.mock.operator.MockTopologyClusterOperator;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * A three-zone cluster with one faulty server, a 1-1-1 tenant and a running arbitration service:
 * the target of an arbitration SOP. Also logs in an administrator.
 */
class SopFixture {

    private final ClusterDaoManager clusterDaoManager;
    private final TenantDaoManager tenantDaoManager;
    private final ArbitrationDaoManager arbitrationDaoManager;
    private final HostRepository hostRepository;
    private final VpcRepository vpcRepository;
    private final OrganizationRepository organizationRepository;
    private final RoleRepository roleRepository;
    private final UserRepository userRepository;
    private final CredentialService credentialService;
    private final ClusterHostOperationService clusterHostOperationService;
    private final ObUnitSpecRepository obUnitSpecRepository;
    private final ObTenantZoneUnitQuotaRepository obTenantZoneUnitQuotaRepository;
    private final HostTaskFixture hostTaskFixture;
    /**
     * Root folder read from the environment; host keeps one folder per IP under it. If the
     * property is unset this is null, and Paths.get in host then throws NullPointerException.
     */
    private final String standInRoot;

    /**
     * Each dependency is looked up once from the Spring context, because tests create the fixture
     * with new rather than having it injected.
     */
    SopFixture(ApplicationContext context) {
        clusterDaoManager = context.getBean(ClusterDaoManager.class);
        tenantDaoManager = context.getBean(TenantDaoManager.class);
        arbitrationDaoManager = context.getBean(ArbitrationDaoManager.class);
        hostRepository = context.getBean(HostRepository.class);
        vpcRepository = context.getBean(VpcRepository.class);
        organizationRepository = context.getBean(OrganizationRepository.class);
        roleRepository = context.getBean(RoleRepository.class);
        userRepository = context.getBean(UserRepository.class);
        credentialService = context.getBean(CredentialService.class);
        clusterHostOperationService = context.getBean(ClusterHostOperationService.class);
        obUnitSpecRepository = context.getBean(ObUnitSpecRepository.class);
        obTenantZoneUnitQuotaRepository = context.getBean(ObTenantZoneUnitQuotaRepository.class);
        hostTaskFixture = context.getBean(HostTaskFixture.class);
        standInRoot = context.getEnvironment().getProperty("ocp.executor.stand-in.root");
    }

    /**
     * Stores an administrator of a new organization and logs it in (the worker runs steps as it).
     */
    void loginAdmin() {
        // Each call stores a new organization, an admin role holding ADMIN_ACTION and a user in
        // that organization, all named with nanoTime so repeated calls on one metadb do not
        // collide.
        OrganizationEntity organization = new OrganizationEntity();
        organization.setName("org" + System.nanoTime());
        organization = organizationRepository.save(organization);
        RoleEntity role = new RoleEntity();
        role.setName("admin");
        role.setOrganizationId(organization.getId());
        role.setPermissions(Set.of(SecurityUtils.ADMIN_ACTION));
        role = roleRepository.save(role);
        UserEntity entity = new UserEntity();
        entity.setUsername("sop" + System.nanoTime());
        entity.setPassword("-");
        entity.setEnabled(true);
        entity.setOrganizationId(organization.getId());
        entity.setRoles(List.of(role));
        entity = userRepository.save(entity);
        // The token carries the stored user as principal, with no credentials and the user's
        // authorities. It goes into the current thread's security context, which the tests clear
        // in teardown.
        AuthenticatedUser user = new AuthenticatedUser(entity);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
    }

    /**
     * The target params of an arbitration SOP (clusterId, arbitrationServiceId); the faulty server
     * is the one of zone z3.
     */
    Map<String, Object> arbitrationTarget() {
        // Saving the cluster first gives it the id that the zones, servers, credential and tenant
        // below refer to; its ob cluster id is 1.
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("c" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        // Zones z1 to z3 each get one server at 10.0.0.i on port 2882. Only i == 3 is UNAVAILABLE,
        // which makes z3's server the faulty one.
        for (int i = 1; i <= 3; i++) {
            ObZoneEntity zone = new ObZoneEntity();
            zone.setCluster(cluster);
            zone.setName("z" + i);
            zone.setStatus(ObZoneStatus.RUNNING);
            clusterDaoManager.save(zone);
            ObServerEntity server = new ObServerEntity();
            server.setCluster(cluster);
            server.setZone(zone);
            server.setIp("10.0.0." + i);
            server.setPort(2882);
            server.setStatus(i == 3 ? ObServerStatus.UNAVAILABLE : ObServerStatus.RUNNING);
            clusterDaoManager.save(server);
        }
        // Stores root's sys-tenant password under the name root@sys#<cluster name>, with
        // validation off.
        CreateCredentialParam credential = new CreateCredentialParam();
        credential.setTargetType(AccessTargetType.OB);
        credential.setValidate(false);
        credential.setName("root@sys#" + cluster.getName());
        credential.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                .clusterName(cluster.getName()).tenantName("sys").username("root").password("root-pw").build());
        credentialService.createCredential(credential);
        ObTenantEntity tenant = new ObTenantEntity();
        tenant.setObCluster(cluster);
        tenant.setName("t1");
        tenant.setObTenantId(1002L);
        tenant.setStatus(TenantStatus.NORMAL);
        // FULL{1} in each zone is the 1-1-1 layout named in the class comment; arbitration starts
        // DISABLED.
        tenant.setLocality("FULL{1}@z1,FULL{1}@z2,FULL{1}@z3");
        tenant.setArbitrationStatus(TenantArbitrationStatus.DISABLED);
        tenantDaoManager.saveTenant(tenant);

        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        HostEntity host = new HostEntity();
        host.setInnerIpAddress("10.0.1.1");
        host.setSshPort(22);
        host.setStatus(HostStatus.ONLINE);
        host.setVpc(vpc);
        host = hostRepository.save(host);
        ArbitrationServiceEntity arbitration = new ArbitrationServiceEntity();
        arbitration.setServiceName("arb" + System.nanoTime());
        arbitration.setHost(host);
        arbitration.setSvrIp("10.0.1.1");
        arbitration.setSvrPort(2882);
        arbitration.setStatus(ArbitrationServiceStatus.RUNNING);
        arbitration = arbitrationDaoManager.save(arbitration);

        // Only ids go into the target; callers reload the cluster and the service through them.
        Map<String, Object> target = new HashMap<>();
        target.put("clusterId", cluster.getId());
        target.put("arbitrationServiceId", arbitration.getId());
        return target;
    }

    /**
     * Reloads the cluster on each call, so after a rebuild it returns the zone's current server.
     * If several servers match, the first listed is returned; orElseThrow throws
     * NoSuchElementException when the zone has none.
     */
    ObServerEntity server(Long clusterId, String zoneName) {
        return clusterDaoManager.nullSafeGetCluster(clusterId).getServers().stream()
                .filter(s -> s.getZone().getName().equals(zoneName)).findFirst().orElseThrow();
    }

    void setServerStatus(Long serverId, ObServerStatus status) {
        clusterDaoManager.updateServer(serverId, status);
    }

    /**
     * The target params of an observer data rebuild SOP (clusterId, replacementHostId): a 4.x
     * cluster of three zones, each server on its own host running its observer, but the server of
     * z3 faulty (none runs there), with the passwords of root and of the monitor user in sys; the
     * sys tenant and a tenant t1 (created in the cluster) with a 1-1-1 locality and a pool of one
     * unit of a fresh unit spec in each zone; an online replacement host (its folder empty) and a
     * server package of the version.
     */
    Map<String, Object> observerDataRebuildTarget() {
        ObClusterEntity cluster = new ObClusterEntity();
        cluster.setName("c" + System.nanoTime());
        cluster.setObClusterId(1L);
        cluster.setObVersion("4.2.1.0");
        // The attributes give the ports, the install, run, data and log paths, and the OS user.
        // The observer processes started below use the same ports, 2881 and 2882, and the same
        // paths.
        cluster.setAttributesJson("{\"svrPort\":2882,\"sqlPort\":2881,\"installPath\":\"/home/admin/oceanbase\","
                + "\"runPath\":\"/home/admin/oceanbase\",\"dataDiskPath\":\"/data/1\",\"logDiskPath\":\"/data/log1\","
                + "\"operatingSystemUser\":\"admin\"}");
        cluster.setStatus(ObClusterStatus.RUNNING);
        clusterDaoManager.save(cluster);
        VpcEntity vpc = new VpcEntity();
        vpc.setName("vpc" + System.nanoTime());
        vpc = vpcRepository.save(vpc);
        // Each zone gets host 10.0.2.i, with an emptied folder, and a server on that host. z1 and
        // z2 get a started observer process in NORMAL mode, while z3's server is UNAVAILABLE and
        // its host runs nothing.
        for (int i = 1; i <= 3; i++) {
            ObZoneEntity zone = new ObZoneEntity();
            zone.setCluster(cluster);
            zone.setName("z" + i);
            zone.setStatus(ObZoneStatus.RUNNING);
            zone.setPackageOperatingSystem("el7");
            clusterDaoManager.save(zone);
            ObServerEntity server = new ObServerEntity();
            server.setCluster(cluster);
            server.setZone(zone);
            server.setIp("10.0.2." + i);
            server.setPort(2882);
            server.setSqlPort(2881);
            server.setHostId(host(vpc, "10.0.2." + i).getId());
            server.setStatus(i == 3 ? ObServerStatus.UNAVAILABLE : ObServerStatus.RUNNING);
            clusterDaoManager.save(server);
            if (i != 3) {
                clusterHostOperationService.startObServerProcess(server.getHostId(), cluster, ObPath.builder()
                        .installPath("/home/admin/oceanbase").runPath("/home/admin/oceanbase").build(), "admin",
                        StartObServerProcessParam.builder().serverIp(server.getIp()).sqlPort(2881).svrPort(2882)
                                .zoneName(zone.getName()).build(), ObServerStartupMode.NORMAL);
            }
        }
        // root and ocp_monitor each get a sys credential with the same password, named
        // user@sys#<cluster name>.
        for (String user : List.of("root", "ocp_monitor")) {
            CreateCredentialParam credential = new CreateCredentialParam();
            credential.setTargetType(AccessTargetType.OB);
            credential.setValidate(false);
            credential.setName(user + "@sys#" + cluster.getName());
            credential.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(cluster.getId())
                    .clusterName(cluster.getName()).tenantName("sys").username(user).password("root-pw").build());
            credentialService.createCredential(credential);
        }
        // The unit spec has a nanoTime name, 2 CPU cores, memory 4L << 30 = 4,294,967,296 and log
        // disk 12L << 30 = 12,884,901,888.
        ObUnitSpecEntity spec = new ObUnitSpecEntity();
        spec.setName("spec" + System.nanoTime());
        spec.setMinCpuCoreCount(2.0);
        spec.setMaxCpuCoreCount(2.0);
        spec.setMinMemorySize(4L << 30);
        spec.setMaxMemorySize(4L << 30);
        spec.setLogDiskSize(12L << 30);
        obUnitSpecRepository.save(spec);
        CreateTenantInput input = new CreateTenantInput();
        input.setName("t1");
        input.setLocality("FULL{1}@z1,FULL{1}@z2,FULL{1}@z3");
        // t1 is first created through a mock tenant operator keyed by the cluster name and ob
        // cluster id 1, the value set above. The id it returns is the tenant id stored for t1.
        Long t1 = new MockClusterTenantOperator(MockTopologyClusterOperator.key(cluster.getName(), 1L))
                .createTenant(input).getTenantId();
        // sys gets tenant id 1 and t1 the created id. Both take t1's locality, and each gets one
        // quota row per zone with one unit of the new spec.
        for (String name : List.of("sys", "t1")) {
            ObTenantEntity tenant = new ObTenantEntity();
            tenant.setObCluster(cluster);
            tenant.setName(name);
            tenant.setObTenantId("sys".equals(name) ? 1L : t1);
            tenant.setStatus(TenantStatus.NORMAL);
            tenant.setLocality(input.getLocality());
            tenantDaoManager.saveTenant(tenant);
            for (int i = 1; i <= 3; i++) {
                ObTenantZoneUnitQuotaEntity pool = new ObTenantZoneUnitQuotaEntity();
                pool.setTenantId(tenant.getId());
                pool.setZoneName("z" + i);
                pool.setUnitSpecName(spec.getName());
                pool.setUnitCount(1);
                obTenantZoneUnitQuotaRepository.save(pool);
            }
        }
        hostTaskFixture.savePackage("oceanbase", "4.2.1.0", String.valueOf(System.nanoTime()));
        Map<String, Object> target = new HashMap<>();
        target.put("clusterId", cluster.getId());
        target.put("replacementHostId", host(vpc, "10.0.2.9").getId());
        return target;
    }

    /**
     * A host whose folder under the agent stand-in's root starts empty.
     */
    HostEntity host(VpcEntity vpc, String ip) {
        try {
            // Deleting first clears what an earlier run left behind. commons-io deleteDirectory
            // does nothing if the folder is absent, and createDirectories then makes the folder
            // along with any missing parents.
            FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
            Files.createDirectories(Paths.get(standInRoot, ip));
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
        // Creates a new ONLINE row with SSH port 22 in the given VPC; save returns the stored host
        // with its id.
        HostEntity host = new HostEntity();
        host.setInnerIpAddress(ip);
        host.setSshPort(22);
        host.setStatus(HostStatus.ONLINE);
        host.setVpc(vpc);
        return hostRepository.save(host);
    }

    void setHostStatus(Long hostId, HostStatus status) {
        // Throws NoSuchElementException for an unknown id; otherwise the host is saved with the
        // new status.
        HostEntity host = hostRepository.findById(hostId).orElseThrow();
        host.setStatus(status);
        hostRepository.save(host);
    }
}
