/*
 * Adds and removes a load-balancer monitor target on a host whose agent a fixture sets up and
 * runs. It checks both the exporter rows in the metadb and the agent config file written under a
 * per-IP directory. The results show up asynchronously, so the test polls with waitFor until they
 * do. A second test checks that an unrecognised monitor key makes the add throw and leaves the
 * host with no service types.
 */
package com.veldevel.ocp.service.monitor;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

import com.veldevel.ocp.compute.host.HostServiceManager;
import com.veldevel.ocp.compute.host.param.AddMonitorTargetRequest;
import com.veldevel.ocp.core.constant.compute.HostAgentProcessStartMode;
import com.veldevel.ocp.core.constant.compute.HostServiceType;
import com.veldevel.ocp.core.metadb.repo.compute.agent.HostAgentExporterRepository;
import com.veldevel.ocp.service.task.business.host.HostTaskFixture;

@SpringBootTest
class AgentMonitorTargetServiceTest {

    @Autowired
    private AgentMonitorTargetService agentMonitorTargetService;
    @Autowired
    private HostAgentExporterRepository hostAgentExporterRepository;
    @Autowired
    private HostTaskFixture fixture;
    @Autowired
    private HostServiceManager hostServiceManager;

    /**
     * Root under which each host's files sit at
     * root/ip/home/admin/ocp_agent/conf/config.properties.
     */
    @Value("${ocp.executor.stand-in.root}")
    private String standInRoot;

    @Test
    void aLoadBalancerTargetIsAddedToTheAgentAndRemoved() throws Exception {
        String ip = "127.0.18.4";
        Path config = Paths.get(standInRoot, ip, "home/admin/ocp_agent/conf/config.properties");
        // Deleting the host's directory first keeps a config left by an earlier run from
        // satisfying the checks.
        FileUtils.deleteDirectory(Paths.get(standInRoot, ip).toFile());
        Long hostId = fixture.saveHostWithAgent(ip, HostAgentProcessStartMode.ALWAYS);
        fixture.runAgentManager(hostId);
        AddMonitorTargetRequest.HostMonitorInfo info = new AddMonitorTargetRequest.HostMonitorInfo();
        info.setHostId(hostId);
        // The key OBLB_SERVER with value 2900 is expected to become the line oblb.server.port=2900
        // in the agent config.
        info.setMonitorInfo(Map.of("OBLB_SERVER", "2900"));

        agentMonitorTargetService.addMonitorTarget(HostServiceType.OBLB, "lb1", "1.0", null, List.of(info));
        // The exporter row appears asynchronously and is polled for up to 300 × 100 ms, which is
        // 30 seconds.
        waitFor(() -> hostAgentExporterRepository.findByHostIdAndServiceType(hostId, HostServiceType.OBLB)
                .isPresent());
        assertTrue(read(config).contains("oblb.server.port=2900"));
        assertTrue(read(config).contains("monagent.pipeline.oblb.status=active"));

        agentMonitorTargetService.removeMonitorTarget(List.of(hostId), HostServiceType.OBLB, "lb1");
        // Waits for both the row to vanish and the port to reset to -1, because the file and the
        // row can change at different times.
        waitFor(() -> hostAgentExporterRepository.findByHostIdAndServiceType(hostId, HostServiceType.OBLB)
                .isEmpty() && read(config).contains("oblb.server.port=-1"));
        assertTrue(read(config).contains("monagent.pipeline.oblb.status=inactive"));
        // After removal no refresh config remains for this host under the name lb1.
        assertTrue(agentMonitorTargetService.getRefreshAgentConfig(hostId, "lb1").isEmpty());
    }

    @Test
    void aTargetWithAnUnknownMonitorKeyLeavesTheHostWithoutTheService() {
        // This host is saved without an agent.
        long hostId = fixture.saveHost("127.0.18.5");
        AddMonitorTargetRequest.HostMonitorInfo info = new AddMonitorTargetRequest.HostMonitorInfo();
        info.setHostId(hostId);
        // The key here is OBLB_SERVER_PORT rather than the OBLB_SERVER used above, and the add
        // throws IllegalArgumentException for it.
        info.setMonitorInfo(Map.of("OBLB_SERVER_PORT", "2900"));

        assertThrows(IllegalArgumentException.class, () -> agentMonitorTargetService.addMonitorTarget(
                HostServiceType.OBLB, "lb2", "1.0", null, List.of(info)));
        // The rejected add leaves no service type recorded for the host.
        assertTrue(hostServiceManager.listServiceType(hostId).isEmpty());
    }

    /**
     * A missing file reads as "", so polling conditions stay false instead of throwing, and I/O
     * errors are wrapped unchecked so that read can be used inside BooleanSupplier lambdas.
     */
    private static String read(Path file) {
        try {
            return Files.exists(file) ? Files.readString(file) : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Checks at most 300 times, 100 ms apart, then asserts once more; for example, a condition
     * that turns true after 2.5 s ends the loop at i = 25.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
