/*
 * Gives code that does not have its collaborators injected a set of static accessors, one per
 * collaborator. Through them it can reach host, agent, credential, cluster, tenant, proxy,
 * arbitration, metric, binlog and log-service components by calling a method instead of holding
 * references. Every accessor is a single call to BeanUtils.getBean. Most pass only a class, while
 * those whose return type is shared with another accessor also pass a bean name to pick one
 * instance. Beans has no fields and keeps no state, so nothing is cached here and each call is a
 * fresh lookup through BeanUtils. No accessor depends on another, so they may be called in any
 * order, but each can only return what BeanUtils resolves at the moment of the call.
 */
package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.binlog.BinlogClusterService;
import com.veldevel.ocp.binlog.BinlogInstanceService;
import com.veldevel.ocp.compute.agent.HostAgentAlarmManager;
import com.veldevel.ocp.compute.agent.HostAgentConfigManager;
import com.veldevel.ocp.compute.agent.HostAgentProcessService;
import com.veldevel.ocp.compute.agent.HostAgentService;
import com.veldevel.ocp.compute.host.ExecutorPropertiesBuilder;
import com.veldevel.ocp.compute.host.HostCheckManager;
import com.veldevel.ocp.compute.host.HostCredentialManager;
import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.compute.host.HostProcessService;
import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.IdcService;
import com.veldevel.ocp.compute.host.RegionService;
import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.compute.vpc.VpcService;
import com.veldevel.ocp.core.cache.event.CacheEventPublisher;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.distributed.server.DistributedServerManager;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.repository.LogServiceServerRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObJvmEnvConfigRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObLicenseRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantZoneUnitQuotaRepository;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObUnitSpecRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObLinkRepository;
import com.veldevel.ocp.core.metadb.repo.obproxy.repository.ObproxyServerRepository;
import com.veldevel.ocp.core.monitordb.repo.ob.ObServerArbitrationStatusRepository;
import com.veldevel.ocp.core.property.PropertyManager;
import com.veldevel.ocp.core.property.PropertyService;
import com.veldevel.ocp.core.security.AuthenticationFacade;
import com.veldevel.ocp.core.task.engine.util.DistributedExclusiveExecutor;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.ha.mc.McOdpPasswordOperatorFactory;
import com.veldevel.ocp.ha.mc.McTenantOperationHelper;
import com.veldevel.ocp.logservice.LogServiceClusterService;
import com.veldevel.ocp.logservice.LogServiceClusterSyncService;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.monitor.IIntervalMetricDataStore;
import com.veldevel.ocp.monitor.MetricService;
import com.veldevel.ocp.monitor.OcpMetricPublishService;
import com.veldevel.ocp.obops.arbitration.ArbitrationOperationHandler;
import com.veldevel.ocp.obops.certificate.CertificateDaoManager;
import com.veldevel.ocp.obops.cluster.ArbitrationDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;
import com.veldevel.ocp.obops.cluster.ClusterOperationService;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.cluster.McObClusterAdapter;
import com.veldevel.ocp.obops.cluster.McObTenantOperationAdapter;
import com.veldevel.ocp.obops.helper.OcpCacheHelper;
import com.veldevel.ocp.obops.operatingSystem.OperatingSystemDetectionService;
import com.veldevel.ocp.obops.parameter.TenantParameterService;
import com.veldevel.ocp.obops.resource.ClusterResourceStatService;
import com.veldevel.ocp.obops.resource.DefaultUserResourceManagerService;
import com.veldevel.ocp.obops.resource.TenantResourceService;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.TenantCompactionService;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.TenantOperationService;
import com.veldevel.ocp.obops.tenant.TenantService;
import com.veldevel.ocp.obops.tenant.TenantStandbyService;
import com.veldevel.ocp.obops.tenant.UnitSpecService;
import com.veldevel.ocp.obops.tenant.replica.TenantReplicaService;
import com.veldevel.ocp.obproxyops.McObProxyAdapter;
import com.veldevel.ocp.obproxyops.ObproxyOperationService;
import com.veldevel.ocp.obproxyops.ObproxyParameterService;
import com.veldevel.ocp.obproxyops.ObproxyService;
import com.veldevel.ocp.selfcure.contingency.ContingencyInternalService;
import com.veldevel.ocp.service.compute.AgentInstallationTaskService;
import com.veldevel.ocp.service.compute.HostDaoManager;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.dao.KmsCredentialDaoManager;
import com.veldevel.ocp.service.ob.obsdk.factory.ObAccessorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.obproxy.OdpPasswordOperatorFactory;
import com.veldevel.ocp.service.obproxy.SystemOdpOperatorFactory;
import com.veldevel.ocp.service.odpclient.OdpClientOperationService;
import com.veldevel.ocp.service.parameter.ConfigParameterService;
import com.veldevel.ocp.storage.softwarepackage.BuiltInFileService;
import com.veldevel.ocp.storage.softwarepackage.SoftwarePackageService;

import java.util.concurrent.ForkJoinPool;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Holds only static methods, so callers write Beans.something() and never need an instance. To add
 * a collaborator, add one method that delegates to BeanUtils.getBean with its class. Pass a bean
 * name as well when another accessor already returns the same type, because the class alone would
 * no longer single out one bean.
 */
public class Beans {

    /**
     * Properties are reached through two separate accessors, PropertyService here and
     * PropertyManager next. They are distinct types, so each lookup is independent and a caller
     * needing both must call both.
     */
    public static PropertyService propertyService() {
        return BeanUtils.getBean(PropertyService.class);
    }

    public static PropertyManager propertyManager() {
        return BeanUtils.getBean(PropertyManager.class);
    }

    /**
     * hostService, idcService and regionService are resolved by type only, so each returns
     * whatever BeanUtils maps to that exact class. Nothing links the three results to one another.
     */
    public static HostService hostService() {
        return BeanUtils.getBean(HostService.class);
    }

    public static IdcService idcService() {
        return BeanUtils.getBean(IdcService.class);
    }

    public static RegionService regionService() {
        return BeanUtils.getBean(RegionService.class);
    }

    public static HostDaoManager hostDaoManager() {
        return BeanUtils.getBean(HostDaoManager.class);
    }

    /**
     * The agent service and the agent process service are separate lookups. Holding one does not
     * give access to the other through this class.
     */
    public static HostAgentService hostAgentService() {
        return BeanUtils.getBean(HostAgentService.class);
    }

    public static HostAgentProcessService hostAgentProcessService() {
        return BeanUtils.getBean(HostAgentProcessService.class);
    }

    public static SoftwarePackageService softwarePackageService() {
        return BeanUtils.getBean(SoftwarePackageService.class);
    }

    public static HostServiceManager hostServiceManager() {
        return BeanUtils.getBean(HostServiceManager.class);
    }

    public static AuthenticationFacade authenticationFacade() {
        return BeanUtils.getBean(AuthenticationFacade.class);
    }

    public static HostManager hostManager() {
        return BeanUtils.getBean(HostManager.class);
    }

    public static OcpAlarmService ocpAlarmService() {
        return BeanUtils.getBean(OcpAlarmService.class);
    }

    /**
     * The three metric stores share the type IIntervalMetricDataStore, so a type-only lookup could
     * not tell them apart; the string "minuteStore" selects one. The name is only checked when the
     * method runs. Renaming the bean elsewhere without updating this literal therefore breaks the
     * lookup at run time, not at compile time.
     */
    public static IIntervalMetricDataStore minuteStore() {
        return BeanUtils.getBean("minuteStore", IIntervalMetricDataStore.class);
    }

    /**
     * Same type as minuteStore. The literal "secondStore" alone decides which store comes back, so
     * the two methods differ only in this string.
     */
    public static IIntervalMetricDataStore secondStore() {
        return BeanUtils.getBean("secondStore", IIntervalMetricDataStore.class);
    }

    /**
     * Third named store. As with the other two, changing this literal sends every caller of
     * slsStore() to a different bean without any compile error.
     */
    public static IIntervalMetricDataStore slsStore() {
        return BeanUtils.getBean("slsStore", IIntervalMetricDataStore.class);
    }

    /**
     * The method name and the looked-up type differ here: callers write metricPublishService(),
     * but the key passed is OcpMetricPublishService.class.
     */
    public static OcpMetricPublishService metricPublishService() {
        return BeanUtils.getBean(OcpMetricPublishService.class);
    }

    public static HostCredentialManager hostCredentialManager() {
        return BeanUtils.getBean(HostCredentialManager.class);
    }

    /**
     * CredentialService and kmsCredentialDaoManager() further down resolve different types, so
     * they are separate lookups and may return unrelated objects.
     */
    public static CredentialService credentialService() {
        return BeanUtils.getBean(CredentialService.class);
    }

    public static AgentInstallationTaskService agentInstallationTaskService() {
        return BeanUtils.getBean(AgentInstallationTaskService.class);
    }

    public static HostProcessService hostProcessService() {
        return BeanUtils.getBean(HostProcessService.class);
    }

    public static HostCheckManager hostCheckManager() {
        return BeanUtils.getBean(HostCheckManager.class);
    }

    public static ClusterHostOperationService clusterHostOperationService() {
        return BeanUtils.getBean(ClusterHostOperationService.class);
    }

    public static HostOperationService hostOperationService() {
        return BeanUtils.getBean(HostOperationService.class);
    }

    /**
     * RemoteExecutorFactory and ExecutorPropertiesBuilder are looked up independently. A caller
     * needing both makes two calls, and nothing in this class ties the builder to the factory.
     */
    public static RemoteExecutorFactory remoteExecutorFactory() {
        return BeanUtils.getBean(RemoteExecutorFactory.class);
    }

    public static ExecutorPropertiesBuilder executorPropertiesBuilder() {
        return BeanUtils.getBean(ExecutorPropertiesBuilder.class);
    }

    public static BuiltInFileService builtInFileService() {
        return BeanUtils.getBean(BuiltInFileService.class);
    }

    public static ClusterService clusterService() {
        return BeanUtils.getBean(ClusterService.class);
    }

    public static ClusterOperationService clusterOperationService() {
        return BeanUtils.getBean(ClusterOperationService.class);
    }

    public static ClusterDaoManager clusterDaoManager() {
        return BeanUtils.getBean(ClusterDaoManager.class);
    }

    public static HostAgentConfigManager hostAgentConfigManager() {
        return BeanUtils.getBean(HostAgentConfigManager.class);
    }

    public static HostAgentAlarmManager hostAgentAlarmManager() {
        return BeanUtils.getBean(HostAgentAlarmManager.class);
    }

    /**
     * Repositories are exposed directly, such as ObproxyServerRepository here and
     * LogServiceServerRepository next. A caller can use one without going through any service
     * accessor in this class.
     */
    public static ObproxyServerRepository obproxyServerRepository() {
        return BeanUtils.getBean(ObproxyServerRepository.class);
    }

    public static LogServiceServerRepository logServiceServerRepository() {
        return BeanUtils.getBean(LogServiceServerRepository.class);
    }

    public static BinlogClusterService binlogClusterService() {
        return BeanUtils.getBean(BinlogClusterService.class);
    }

    public static BinlogInstanceService binlogInstanceService() {
        return BeanUtils.getBean(BinlogInstanceService.class);
    }

    public static VpcService vpcService() {
        return BeanUtils.getBean(VpcService.class);
    }

    /**
     * Operator factories are split across several accessors: userObOperatorFactory,
     * systemOdpOperatorFactory, obAccessorFactory, systemObOperatorFactory,
     * odpPasswordOperatorFactory and mcOdpPasswordOperatorFactory. Each resolves its own class, so
     * choosing the accessor chooses the factory type.
     */
    public static UserObOperatorFactory userObOperatorFactory() {
        return BeanUtils.getBean(UserObOperatorFactory.class);
    }

    public static SystemOdpOperatorFactory systemOdpOperatorFactory() {
        return BeanUtils.getBean(SystemOdpOperatorFactory.class);
    }

    /**
     * OcpClusterProperty is fetched like any service. Each call goes through BeanUtils again
     * rather than reading a copy stored in Beans.
     */
    public static OcpClusterProperty ocpClusterProperty() {
        return BeanUtils.getBean(OcpClusterProperty.class);
    }

    public static ObproxyService obproxyService() {
        return BeanUtils.getBean(ObproxyService.class);
    }

    public static MetricService metricService() {
        return BeanUtils.getBean(MetricService.class);
    }

    public static ObproxyOperationService obproxyOperationService() {
        return BeanUtils.getBean(ObproxyOperationService.class);
    }

    public static CacheEventPublisher cacheEventPublisher() {
        return BeanUtils.getBean(CacheEventPublisher.class);
    }

    public static OdpClientOperationService odpClientOperationService() {
        return BeanUtils.getBean(OdpClientOperationService.class);
    }

    /**
     * Tenant work is spread over several accessors in this class, including operation, DAO
     * manager, replica, standby, resource, parameter and compaction services. Each is a separate
     * type lookup with no shared state between them here.
     */
    public static TenantOperationService tenantOperationService() {
        return BeanUtils.getBean(TenantOperationService.class);
    }

    public static UnitSpecService unitSpecService() {
        return BeanUtils.getBean(UnitSpecService.class);
    }

    public static ClusterResourceStatService clusterResourceStatService() {
        return BeanUtils.getBean(ClusterResourceStatService.class);
    }

    /**
     * The arbitration DAO manager and the arbitration operation handler are resolved one after the
     * other in the file but separately at run time. Either can be fetched without the other.
     */
    public static ArbitrationDaoManager arbitrationDaoManager() {
        return BeanUtils.getBean(ArbitrationDaoManager.class);
    }

    public static ArbitrationOperationHandler arbitrationOperationHandler() {
        return BeanUtils.getBean(ArbitrationOperationHandler.class);
    }

    public static TenantDaoManager tenantDaoManager() {
        return BeanUtils.getBean(TenantDaoManager.class);
    }

    public static KmsCredentialDaoManager kmsCredentialDaoManager() {
        return BeanUtils.getBean(KmsCredentialDaoManager.class);
    }

    public static TenantReplicaService tenantReplicaService() {
        return BeanUtils.getBean(TenantReplicaService.class);
    }

    public static TenantService tenantService() {
        return BeanUtils.getBean(TenantService.class);
    }

    public static ResourcePoolService resourcePoolService() {
        return BeanUtils.getBean(ResourcePoolService.class);
    }

    public static ObUnitSpecRepository obUnitSpecRepository() {
        return BeanUtils.getBean(ObUnitSpecRepository.class);
    }

    public static ObTenantZoneUnitQuotaRepository obTenantZoneUnitQuotaRepository() {
        return BeanUtils.getBean(ObTenantZoneUnitQuotaRepository.class);
    }

    public static OcpCacheHelper ocpCacheHelper() {
        return BeanUtils.getBean(OcpCacheHelper.class);
    }

    public static TenantStandbyService tenantStandbyService() {
        return BeanUtils.getBean(TenantStandbyService.class);
    }

    public static TenantResourceService tenantResourceService() {
        return BeanUtils.getBean(TenantResourceService.class);
    }

    public static DefaultUserResourceManagerService defaultUserResourceManagerService() {
        return BeanUtils.getBean(DefaultUserResourceManagerService.class);
    }

    public static ObAccessorFactory obAccessorFactory() {
        return BeanUtils.getBean(ObAccessorFactory.class);
    }

    public static SystemObOperatorFactory systemObOperatorFactory() {
        return BeanUtils.getBean(SystemObOperatorFactory.class);
    }

    public static OdpPasswordOperatorFactory odpPasswordOperatorFactory() {
        return BeanUtils.getBean(OdpPasswordOperatorFactory.class);
    }

    public static ObproxyDaoManager obproxyDaoManager() {
        return BeanUtils.getBean(ObproxyDaoManager.class);
    }

    /**
     * DistributedExclusiveExecutor is resolved by type alone. Unlike the thread pools further
     * down, it needs no bean name because no other accessor here returns that type.
     */
    public static DistributedExclusiveExecutor distributedExclusiveExecutor() {
        return BeanUtils.getBean(DistributedExclusiveExecutor.class);
    }

    public static McObTenantOperationAdapter mcObTenantOperationAdapter() {
        return BeanUtils.getBean(McObTenantOperationAdapter.class);
    }

    /**
     * The method is named mcObProxyOperationAdapter, but the lookup key is McObProxyAdapter.class.
     * Searching callers by the method name and by the type name gives different spellings.
     */
    public static McObProxyAdapter mcObProxyOperationAdapter() {
        return BeanUtils.getBean(McObProxyAdapter.class);
    }

    public static McObClusterAdapter mcObClusterAdapter() {
        return BeanUtils.getBean(McObClusterAdapter.class);
    }

    public static OcpClusterManager ocpClusterManager() {
        return BeanUtils.getBean(OcpClusterManager.class);
    }

    public static DistributedServerManager distributedServerManager() {
        return BeanUtils.getBean(DistributedServerManager.class);
    }

    public static ObLinkRepository obLinkRepository() {
        return BeanUtils.getBean(ObLinkRepository.class);
    }

    public static TenantParameterService tenantParameterService() {
        return BeanUtils.getBean(TenantParameterService.class);
    }

    public static McOdpPasswordOperatorFactory mcOdpPasswordOperatorFactory() {
        return BeanUtils.getBean(McOdpPasswordOperatorFactory.class);
    }

    public static McTenantOperationHelper mcTenantOperationHelper() {
        return BeanUtils.getBean(McTenantOperationHelper.class);
    }

    public static TenantCompactionService tenantCompactionService() {
        return BeanUtils.getBean(TenantCompactionService.class);
    }

    public static ObServerArbitrationStatusRepository obServerArbitrationStatusRepository() {
        return BeanUtils.getBean(ObServerArbitrationStatusRepository.class);
    }

    public static ArbitrationServiceGroupRepository arbitrationServiceGroupRepository() {
        return BeanUtils.getBean(ArbitrationServiceGroupRepository.class);
    }

    public static CertificateDaoManager certificateDaoManager() {
        return BeanUtils.getBean(CertificateDaoManager.class);
    }

    public static ObproxyParameterService obproxyParameterService() {
        return BeanUtils.getBean(ObproxyParameterService.class);
    }

    public static ObLicenseRepository obLicenseRepository() {
        return BeanUtils.getBean(ObLicenseRepository.class);
    }

    public static ContingencyInternalService contingencyInternalService() {
        return BeanUtils.getBean(ContingencyInternalService.class);
    }

    public static ConfigParameterService configParameterService() {
        return BeanUtils.getBean(ConfigParameterService.class);
    }

    public static ObJvmEnvConfigRepository obJvmEnvConfigRepository() {
        return BeanUtils.getBean(ObJvmEnvConfigRepository.class);
    }

    public static OperatingSystemDetectionService operatingSystemDetectionService() {
        return BeanUtils.getBean(OperatingSystemDetectionService.class);
    }

    /**
     * Five accessors return ThreadPoolTaskExecutor, so each passes its own bean name;
     * "observerOpsExecutor" picks the pool returned here. If two accessors used the same literal,
     * their callers would receive the same bean.
     */
    public static ThreadPoolTaskExecutor observerOpsExecutor() {
        return BeanUtils.getBean("observerOpsExecutor", ThreadPoolTaskExecutor.class);
    }

    /**
     * Selected by "arbitrationOpsExecutor". The method name matches the literal, which keeps
     * accessor and bean name easy to line up when either is renamed.
     */
    public static ThreadPoolTaskExecutor arbitrationOpsExecutor() {
        return BeanUtils.getBean("arbitrationOpsExecutor", ThreadPoolTaskExecutor.class);
    }

    /**
     * Selected by "obproxyOpsExecutor". Like the other named pools, a mismatch with the registered
     * bean name shows up only when this method is called.
     */
    public static ThreadPoolTaskExecutor obproxyOpsExecutor() {
        return BeanUtils.getBean("obproxyOpsExecutor", ThreadPoolTaskExecutor.class);
    }

    /**
     * Selected by "batchReplaceArbitrationExecutor". It is a separate pool from
     * arbitrationOpsExecutor even though both carry arbitration in their names, because the
     * literals differ.
     */
    public static ThreadPoolTaskExecutor batchReplaceArbitrationExecutor() {
        return BeanUtils.getBean("batchReplaceArbitrationExecutor", ThreadPoolTaskExecutor.class);
    }

    /**
     * Selected by "tenantCompactionExecutor". This is the last of the five named
     * ThreadPoolTaskExecutor lookups.
     */
    public static ThreadPoolTaskExecutor tenantCompactionExecutor() {
        return BeanUtils.getBean("tenantCompactionExecutor", ThreadPoolTaskExecutor.class);
    }

    /**
     * Four ForkJoinPool beans are told apart the same way as the executors above, and
     * "generateAshReportForkJoin" names this one. Because ForkJoinPool.class is passed, the result
     * is returned as ForkJoinPool without a cast here.
     */
    public static ForkJoinPool generateAshReportForkJoin() {
        return BeanUtils.getBean("generateAshReportForkJoin", ForkJoinPool.class);
    }

    /**
     * Selected by "generateAwrReportForkJoin". Changing only this literal would move AWR callers
     * onto whatever pool carries the new name.
     */
    public static ForkJoinPool generateAwrReportForkJoin() {
        return BeanUtils.getBean("generateAwrReportForkJoin", ForkJoinPool.class);
    }

    /**
     * Selected by "generateSnapshotForkJoin". It has the same type as the report pools, so the
     * literal is the only thing that keeps them apart.
     */
    public static ForkJoinPool generateSnapshotForkJoin() {
        return BeanUtils.getBean("generateSnapshotForkJoin", ForkJoinPool.class);
    }

    /**
     * Selected by "agentAlarmForkJoin". This is the last of the four named ForkJoinPool lookups.
     */
    public static ForkJoinPool agentAlarmForkJoin() {
        return BeanUtils.getBean("agentAlarmForkJoin", ForkJoinPool.class);
    }

    /**
     * The final three accessors cover the log-service side: the DAO manager here, then the cluster
     * service and the cluster sync service. Each is a plain type lookup.
     */
    public static LogServiceDaoManager logServiceDaoManager() {
        return BeanUtils.getBean(LogServiceDaoManager.class);
    }

    public static LogServiceClusterService logServiceClusterService() {
        return BeanUtils.getBean(LogServiceClusterService.class);
    }

    public static LogServiceClusterSyncService logServiceClusterSyncService() {
        return BeanUtils.getBean(LogServiceClusterSyncService.class);
    }
}
