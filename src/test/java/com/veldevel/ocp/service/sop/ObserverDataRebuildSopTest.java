/*
 * Runs the observer data rebuild SOP end to end against a fixture cluster whose z3 server is
 * faulty. Each test builds the target with SopFixture and starts a task of the type's default
 * steps with start. drive then polls: it waits for the tasks of running steps, runs one pass of
 * the monitor worker and rereads the execution, and it runs the ADD_OBSERVER step by hand once the
 * step before it has succeeded. Every test logs in a fresh administrator first and clears the
 * security context after.
 */
package com.veldevel.ocp.service.sop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.compute.host.HostOperationService;
import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.ResourcePoolService;
import com.veldevel.ocp.obops.tenant.model.Unit;
import com.veldevel.ocp.service.ob.obsdk.factory.SystemObOperatorFactory;
import com.veldevel.ocp.service.sop.model.SopExecutionDetailVO;
import com.veldevel.ocp.service.sop.model.SopStepConfigVO;
import com.veldevel.ocp.service.sop.model.SopStepExecutionVO;
import com.veldevel.ocp.service.sop.param.CreateSopTaskParam;
import com.veldevel.ocp.service.sop.param.ExecuteNextStepParam;
import com.veldevel.ocp.service.task.business.ObClusterFixture;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

@SpringBootTest
class ObserverDataRebuildSopTest {

    private static final String TYPE = "OBSERVER_DATA_REBUILD";

    @Autowired
    private SopTaskService sopTaskService;
    @Autowired
    private SopStepService sopStepService;
    @Autowired
    private SopStepMonitorWorker sopStepMonitorWorker;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private ClusterDaoManager clusterDaoManager;
    @Autowired
    private ResourcePoolService resourcePoolService;
    @Autowired
    private HostOperationService hostOperationService;
    @Autowired
    private SystemObOperatorFactory systemObOperatorFactory;
    @Autowired
    private ApplicationContext applicationContext;
    private SopFixture fixture;

    @BeforeEach
    void login() {
        fixture = new SopFixture(applicationContext);
        fixture.loginAdmin();
    }

    @AfterEach
    void logout() {
        SecurityContextHolder.clearContext();
    }

    /**
     * Each default step keeps its own autoRun flag, so ADD_OBSERVER stays manual as configured.
     * The nanoTime suffix gives each task a distinct name, and startNow makes the task begin at
     * once; the id of its current execution is returned.
     */
    private Long start(Map<String, Object> target) {
        List<CreateSopTaskParam.SopStepParam> steps = sopTaskService.getSopTypeDefaultSteps(TYPE).stream()
                .map(step -> CreateSopTaskParam.SopStepParam.builder().stepKey(step.getStepKey())
                        .autoRun(step.getAutoRun()).build())
                .collect(Collectors.toList());
        return sopTaskService.createSopTask(CreateSopTaskParam.builder().name("rebuild" + System.nanoTime())
                .sopType(TYPE).targetParam(target).steps(steps).startNow(true).build()).getCurrentExecutionId();
    }

    /**
     * Lets the worker settle and dispatch steps, running the one manual step (ADD_OBSERVER) when its
     * turn comes, until the execution ends or a step fails.
     */
    private SopExecutionDetailVO drive(Long executionId) {
        SopExecutionDetailVO execution = sopStepService.getSopExecution(executionId);
        // The loop runs at most 20 rounds. An execution that never reaches COMPLETED or FAILED is
        // returned in whatever state it holds, and the test's status assert then fails.
        for (int i = 0; i < 20 && !List.of("COMPLETED", "FAILED").contains(execution.getStatus()); i++) {
            execution.getSteps().stream().filter(step -> "RUNNING".equals(step.getStatus()))
                    .flatMap(step -> step.getTaskInstanceIds().stream())
                    .forEach(taskId -> ObClusterFixture.waitForEnd(taskInstanceManager, taskId, 150));
            sopStepMonitorWorker.work();
            execution = sopStepService.getSopExecution(executionId);
            // In the default order checked by the first test, index 4 is ADD_OBSERVER and index 3
            // is FORCE_DELETE_HOST. executeNextStep counts from one, so the same step is stepIndex
            // 5.
            SopStepExecutionVO addObserver = execution.getSteps().get(4);
            if ("PENDING".equals(addObserver.getStatus())
                    && "SUCCESSFUL".equals(execution.getSteps().get(3).getStatus())) {
                // Swallowing the exception lets the loop reread the execution and stop on its
                // FAILED state.
                try {
                    sopStepService.executeNextStep(executionId,
                            ExecuteNextStepParam.builder().stepIndex(5).confirmed(true).build());
                } catch (RuntimeException e) {
                    // recorded on the step
                }
                execution = sopStepService.getSopExecution(executionId);
            }
        }
        return execution;
    }

    @Test
    void faultyObserverIsReplacedAndItsReplicasRebuilt() {
        // Pins the step order that drive's hard-coded indexes 3 and 4 depend on; if the default
        // steps change, this assert fails first.
        assertEquals(List.of("CONFIRM_OBSERVER_TARGET", "DELETE_TENANT_REPLICA", "DELETE_OBSERVER",
                "FORCE_DELETE_HOST", "ADD_OBSERVER", "ADD_TENANT_REPLICA", "VERIFY_REPLICA_REBUILD"),
                sopTaskService.getSopTypeDefaultSteps(TYPE).stream().map(SopStepConfigVO::getStepKey).toList());
        Map<String, Object> target = fixture.observerDataRebuildTarget();
        Long clusterId = ((Number) target.get("clusterId")).longValue();
        // The faulty server's id is taken before the run, because afterwards the server found in
        // z3 is the replacement.
        Long faultyServerId = fixture.server(clusterId, "z3").getId();

        SopExecutionDetailVO execution = drive(start(target));

        assertEquals("COMPLETED", execution.getStatus(), () -> execution.getSteps().toString());
        assertTrue(execution.getSteps().stream().allMatch(step -> "SUCCESSFUL".equals(step.getStatus())));
        ObClusterEntity cluster = clusterDaoManager.nullSafeGetCluster(clusterId);
        ObServerEntity replacement = fixture.server(clusterId, "z3");
        // The faulty server must be gone from the cluster. z3 must now be served by a running
        // observer on the replacement host, listening on 2882 both as a process on that host and
        // as an ACTIVE server seen through the cluster operator.
        assertTrue(cluster.getServers().stream().noneMatch(server -> server.getId().equals(faultyServerId)));
        assertEquals(target.get("replacementHostId"), replacement.getHostId());
        assertEquals(ObServerStatus.RUNNING, replacement.getStatus());
        assertTrue(hostOperationService.processExists(replacement.getHostId(), "observer", 2882));
        assertEquals("ACTIVE", systemObOperatorFactory.createClusterOperator(clusterId)
                .getServer(replacement.getIp(), 2882).getStatus());
        // Every tenant of the cluster, here sys and t1, keeps its three-zone locality, and its
        // only z3 unit now sits on the replacement server.
        cluster.getTenants().forEach(tenant -> {
            assertEquals(3, tenant.getLocality().split(",").length);
            assertEquals(List.of(replacement.getId()), resourcePoolService.listUnit(tenant.getId(), "z3").stream()
                    .map(Unit::getServerId).toList());
        });
    }

    @Test
    void anUnavailableReplacementHostFailsTheAddObserverStep() {
        Map<String, Object> target = fixture.observerDataRebuildTarget();
        fixture.setHostStatus(((Number) target.get("replacementHostId")).longValue(), HostStatus.OFFLINE);

        SopExecutionDetailVO execution = drive(start(target));

        assertEquals("FAILED", execution.getStatus());
        SopStepExecutionVO addObserver = execution.getSteps().get(4);
        assertEquals("FAILED", addObserver.getStatus());
        assertNotNull(addObserver.getErrorMessage());
        assertTrue(addObserver.getErrorMessage().contains("10.0.2.9"), addObserver.getErrorMessage());
        assertEquals("PENDING", execution.getSteps().get(5).getStatus());
    }
}
