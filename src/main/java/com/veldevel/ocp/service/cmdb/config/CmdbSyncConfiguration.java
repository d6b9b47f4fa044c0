/*
 * Wires the CMDB sync when ocp.cmdb.enabled is "true". It binds the settings, builds a task
 * executor and a single-thread host scheduler, and hands both, with the distributed service, host
 * and cluster services, to CmdbSyncManager. Host state events reach that manager through the
 * listener below.
 */
package com.veldevel.ocp.service.cmdb.config;

import com.veldevel.ocp.compute.host.HostService;
import com.veldevel.ocp.core.distributed.service.DistributedServiceManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.cmdb.CmdbSyncManager;
import com.veldevel.ocp.service.cmdb.model.CmdbConfig;
import com.veldevel.ocp.service.cmdb.model.UpdateServerStateProperty;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * The CMDB sync, on when ocp.cmdb.enabled is true; its settings are ocp.cmdb.*.
 */
@Deprecated(forRemoval = true)
@Configuration
@ConditionalOnProperty(name = "ocp.cmdb.enabled", havingValue = "true")
public class CmdbSyncConfiguration {

    /**
     * Resolved only when an event arrives, so the listener does not need the manager while this
     * configuration itself is being created.
     */
    @Autowired
    private ObjectProvider<CmdbSyncManager> cmdbSyncManagerProvider;

    @Bean
    @ConfigurationProperties(prefix = "ocp.cmdb")
    public CmdbConfig cmdbConfig() {
        return new CmdbConfig();
    }

    /**
     * defaultCandidate = false keeps this executor from being injected by type alone, which is why
     * cmdbSyncManager names it by qualifier. With the default unbounded queue, the pool grows past
     * 2 threads only once the queue is full.
     */
    @Bean(defaultCandidate = false)
    public ThreadPoolTaskExecutor cmdbSyncTaskExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(2);
        executor.setMaxPoolSize(4);
        executor.setThreadNamePrefix("cmdb-sync-");
        return executor;
    }

    @Bean(defaultCandidate = false)
    public ThreadPoolTaskScheduler cmdbSyncHostScheduler() {
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // One thread, so tasks on this scheduler run one at a time.
        scheduler.setPoolSize(1);
        scheduler.setThreadNamePrefix("cmdb-sync-host-");
        return scheduler;
    }

    @Bean
    public CmdbSyncManager cmdbSyncManager(CmdbConfig cmdbConfig,
            @Qualifier("cmdbSyncTaskExecutor") ThreadPoolTaskExecutor cmdbSyncTaskExecutor,
            @Qualifier("cmdbSyncHostScheduler") ThreadPoolTaskScheduler cmdbSyncHostScheduler,
            DistributedServiceManager serviceManager, HostService hostService, ClusterDaoManager clusterDaoManager) {
        return new CmdbSyncManager(cmdbConfig, cmdbSyncTaskExecutor, cmdbSyncHostScheduler, serviceManager,
                hostService, clusterDaoManager);
    }

    /**
     * Host state changes published through CmdbSyncEventPublisher go on to the CMDB.
     */
    @EventListener
    public void onUpdateServerState(UpdateServerStateProperty property) {
        // getObject fails if no CmdbSyncManager can be supplied; each event is passed on as it
        // arrives.
        cmdbSyncManagerProvider.getObject().updateCmdbServerState(property);
    }
}
