/*
 * Checks the statistics AppStatsService reports for this single running instance. Each result
 * carries the local server id, and the thread pool counts add up to the total. Both connection
 * pools report figures, and each cluster-wide list holds only this node.
 */
package com.veldevel.ocp.service.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.core.distributed.server.LocalServer;
import com.veldevel.ocp.service.app.model.ConnectionPoolStatsRes;
import com.veldevel.ocp.service.app.model.ThreadPoolStatsRes;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class AppStatsServiceTest {

    @Autowired
    private AppStatsService appStatsService;

    @Autowired
    private LocalServer localServer;

    @Test
    void statsOfThisNode() {
        ThreadPoolStatsRes threads = appStatsService.getThreadPoolStatsLocal();
        assertEquals(localServer.getId(), threads.getServerId());
        // The total is the sum of executors, schedulers and ForkJoin pools.
        assertEquals(threads.getTaskExecutorCount() + threads.getTaskSchedulerCount()
                + threads.getForkJoinPoolCount(), threads.getTotalCount());
        assertTrue(threads.getTaskExecutorList().stream().anyMatch(s -> s.getName().equals("ocpAsyncExecutor")));
        // a single instance: the node's own figures only
        assertEquals(1, appStatsService.getThreadPoolStatsAll().size());

        ConnectionPoolStatsRes pools = appStatsService.getConnectionPoolStatsLocal();
        assertEquals(localServer.getId(), pools.getServerId());
        // A count above zero means the metadb pool has opened at least one connection by the time
        // the context is up.
        assertTrue(pools.getMetadb().getTotalConnections() > 0);
        assertTrue(pools.getMonitordb().getMaxPoolSize() > 0);

        // One entry, since only this node is running.
        assertEquals(1, appStatsService.getObSdkStatsAll().size());
    }
}
