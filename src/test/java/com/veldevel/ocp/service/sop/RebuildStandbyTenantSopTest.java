/*
 * Runs the standby tenant rebuild SOP and tests the operation service behind it. standbyPair
 * builds two fixture clusters and makes t1 of the second the standby of t1 of the first. start
 * launches the default steps, optionally holding one step for a manual run. drive loops until the
 * execution ends: it waits for running step tasks, runs a monitor worker pass and, when its turn
 * comes, gives the CREATE_STANDBY_TENANT step the JSON from createParamJson and runs it. Each test
 * holds the worker's distributed lock and a fresh admin login from setup to teardown.
 */
package com.veldevel.ocp.service.sop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.constant.credential.AccessTargetType;
import com.veldevel.ocp.core.constant.ob.tenant.ReplicaType;
import com.veldevel.ocp.core.constant.ob.tenant.TenantMode;
import com.veldevel.ocp.core.distributed.lock.LockManager;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObTenantZoneUnitQuotaRepository;
import com.veldevel.ocp.core.task.engine.TaskWait;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.obops.tenant.param.CreateStandbyTenantParam;
import com.veldevel.ocp.obsdk.accessor.standby.model.LogTransportMode;
import com.veldevel.ocp.service.credential.CredentialService;
import com.veldevel.ocp.service.credential.param.CreateCredentialParam;
import com.veldevel.ocp.service.credential.param.ObJdbcCredentialProperty;
import com.veldevel.ocp.service.sop.model.SopExecutionDetailVO;
import com.veldevel.ocp.service.sop.model.SopStepExecutionVO;
import com.veldevel.ocp.service.sop.operation.RebuildStandbyTenantOperationService;
import com.veldevel.ocp.service.sop.param.CreateSopTaskParam;
import com.veldevel.ocp.service.sop.param.ExecuteNextStepParam;
import com.veldevel.ocp.service.sop.param.UpdateExecutionStepParam;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.context.SecurityContextHolder;

@SpringBootTest
class RebuildStandbyTenantSopTest {

    private static final String TYPE = "REBUILD_STANDBY_TENANT";
    /**
     * This is the one-based step index that executeNextStep and updateExecutionStep take. In the
     * zero-based list from getSteps the step sits at 5, and the step before it at 4.
     */
    private static final int CREATE_STEP = 6;

    @Autowired
    private SopTaskService sopTaskService;
    @Autowired
    private SopStepService sopStepService;
    @Autowired
    private SopStepMonitorWorker sopStepMonitorWorker;
    @Autowired
    private TaskInstanceManager taskInstanceManager;
    @Autowired
    private TenantDaoManager tenantDaoManager;
    @Autowired
    private ObTenantZoneUnitQuotaRepository quotaRepository;
    @Autowired
    private CredentialService credentialService;
    @Autowired
    private RebuildStandbyTenantOperationService rebuildStandbyTenantOperationService;
    @Autowired
    private ApplicationContext applicationContext;
    private SopFixture fixture;

    @Autowired
    private LockManager lockManager;
    private Lock workerLock;

    /**
     * Also takes the SOP worker's lock, so the workers of other servers on this metadb keep off the
     * test's executions.
     */
    @BeforeEach
    void login() throws InterruptedException {
        fixture = new SopFixture(applicationContext);
        fixture.loginAdmin();
        workerLock = lockManager.obtain("sop_step_monitor_worker", 300);
        // tryLock waits up to 120 seconds. If another holder keeps the lock longer, the assert
        // fails setup instead of running the test unguarded.
        assertTrue(workerLock.tryLock(120, TimeUnit.SECONDS));
    }

    @AfterEach
    void logout() {
        // Releases the worker lock taken in login, so other servers' workers pick executions up
        // again.
        workerLock.unlock();
        SecurityContextHolder.clearContext();
    }

    /**
     * Tenant t1 of a second cluster made the standby of t1 of a first one; the target params of
     * its rebuild over the network.
     */
    private Map<String, Object> standbyPair() {
        // Each call to observerDataRebuildTarget builds a whole new cluster, so the two calls give
        // two distinct clusters, each with its own tenant t1.
        Long primaryClusterId = ((Number) fixture.observerDataRebuildTarget().get("clusterId")).longValue();
        Long standbyClusterId = ((Number) fixture.observerDataRebuildTarget().get("clusterId")).longValue();
        ObTenantEntity primary = tenantDaoManager.nullSafeGetTenant(primaryClusterId, "t1");
        primary.setMode(TenantMode.MYSQL);
        tenantDaoManager.saveTenant(primary);
        // Stores a root login for t1 of the primary cluster, named in the same user@tenant#cluster
        // form the fixture uses for sys.
        CreateCredentialParam credential = new CreateCredentialParam();
        credential.setTargetType(AccessTargetType.OB);
        credential.setValidate(false);
        credential.setName("root@t1#" + primary.getObCluster().getName());
        credential.setObJdbcCredentialProperty(ObJdbcCredentialProperty.builder().clusterId(primaryClusterId)
                .clusterName(primary.getObCluster().getName()).tenantName("t1").username("root").password("pw")
                .build());
        credentialService.createCredential(credential);
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(standbyClusterId, "t1");
        // Links the standby to the primary; the tests later read this back through
        // getPrimaryTenant.
        standby.setPrimaryTenant(primary);
        tenantDaoManager.saveTenant(standby);
        // Only the standby side goes into the target; the primary is reached through the standby's
        // primary link.
        Map<String, Object> target = new HashMap<>();
        target.put("standbyClusterId", standbyClusterId);
        target.put("standbyTenantId", standby.getId());
        target.put("logTransportMode", LogTransportMode.NETWORK.name());
        return target;
    }

    /**
     * Starts an SOP task of the default steps; the step of manualStepKey waits to be run by hand.
     */
    private Long start(Map<String, Object> target, String manualStepKey) {
        // A step runs automatically only if its config says so and it is not manualStepKey. A null
        // key matches no step, since equals(null) is false, so all default flags are kept.
        List<CreateSopTaskParam.SopStepParam> steps = sopTaskService.getSopTypeDefaultSteps(TYPE).stream()
                .map(step -> CreateSopTaskParam.SopStepParam.builder().stepKey(step.getStepKey())
                        .autoRun(step.getAutoRun() && !step.getStepKey().equals(manualStepKey)).build())
                .collect(Collectors.toList());
        return sopTaskService.createSopTask(CreateSopTaskParam.builder().name("standby" + System.nanoTime())
                .sopType(TYPE).targetParam(target).steps(steps).startNow(true).build()).getCurrentExecutionId();
    }

    /**
     * Lets the worker settle and dispatch steps, giving the manual CREATE_STANDBY_TENANT step its
     * param and running it when its turn comes, until the execution ends or a step fails.
     */
    private SopExecutionDetailVO drive(Long executionId, String createParamJson) throws InterruptedException {
        SopExecutionDetailVO execution = sopStepService.getSopExecution(executionId);
        // The loop is bounded by a 60-second wall-clock deadline rather than a round count. On
        // timeout the execution is returned in its current state.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline
                && !List.of("COMPLETED", "FAILED").contains(execution.getStatus())) {
            // Blocks on every task of each RUNNING step, so the worker pass below sees those tasks
            // ended.
            execution.getSteps().stream().filter(step -> "RUNNING".equals(step.getStatus()))
                    .flatMap(step -> step.getTaskInstanceIds().stream())
                    .forEach(taskId -> TaskWait.waitForEnd(taskInstanceManager, taskId));
            sopStepMonitorWorker.work();
            // a step the scheduled worker is dispatching right now has no task yet
            Thread.sleep(100);
            execution = sopStepService.getSopExecution(executionId);
            // Example: with CREATE_STEP 6 this checks that index 5 is PENDING and index 4 is
            // SUCCESSFUL. The step param is written before the run, so the step has
            // createStandbyTenantParamJson when it starts.
            if ("PENDING".equals(execution.getSteps().get(CREATE_STEP - 1).getStatus())
                    && "SUCCESSFUL".equals(execution.getSteps().get(CREATE_STEP - 2).getStatus())) {
                sopStepService.updateExecutionStep(executionId, CREATE_STEP, UpdateExecutionStepParam.builder()
                        .stepParam(Map.of("createStandbyTenantParamJson", createParamJson)).build());
                // Exceptions from the manual run are swallowed so the loop rereads the execution
                // and stops on FAILED.
                try {
                    sopStepService.executeNextStep(executionId,
                            ExecuteNextStepParam.builder().stepIndex(CREATE_STEP).confirmed(true).build());
                } catch (RuntimeException e) {
                    // recorded on the step
                }
                execution = sopStepService.getSopExecution(executionId);
            }
        }
        return execution;
    }

    /**
     * Builds the CREATE_STANDBY_TENANT param from the current standby: one FULL zone per quota row
     * of that tenant, with the same unit spec and one unit, primary zone z1, network log transport
     * and no extra parameters. With the fixture's three pools this gives zones z1, z2 and z3.
     */
    private String createParamJson(Map<String, Object> target, String name) {
        Long standbyTenantId = ((Number) target.get("standbyTenantId")).longValue();
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(standbyTenantId);
        List<CreateStandbyTenantParam.ZoneParam> zones = quotaRepository.findByTenantId(standbyTenantId).stream()
                .map(quota -> {
                    CreateStandbyTenantParam.ZoneParam zone = new CreateStandbyTenantParam.ZoneParam();
                    zone.setName(quota.getZoneName());
                    zone.setReplicaType(ReplicaType.FULL);
                    zone.setUnitSpecName(quota.getUnitSpecName());
                    zone.setUnitCount(1L);
                    return zone;
                }).collect(Collectors.toList());
        // The primary id is read from the standby's link set in standbyPair, so the new tenant
        // becomes the standby of the same primary.
        return JsonUtils.toJsonString(CreateStandbyTenantParam.builder().name(name)
                .primaryTenantId(standby.getPrimaryTenant().getId())
                .standbyClusterId(((Number) target.get("standbyClusterId")).longValue())
                .zones(zones).primaryZone("z1").logTransportMode(LogTransportMode.NETWORK)
                .parameters(Map.of()).build());
    }

    @Test
    void standbyTenantIsRebuiltFromItsPrimary() throws InterruptedException {
        // The ids are read before the run because the run drops the old standby.
        Map<String, Object> target = standbyPair();
        Long oldStandbyId = ((Number) target.get("standbyTenantId")).longValue();
        Long standbyClusterId = ((Number) target.get("standbyClusterId")).longValue();
        Long primaryId = tenantDaoManager.nullSafeGetTenant(oldStandbyId).getPrimaryTenant().getId();
        String createParamJson = createParamJson(target, "tb");

        SopExecutionDetailVO execution = drive(start(target, null), createParamJson);

        assertEquals("COMPLETED", execution.getStatus(), () -> execution.getSteps().toString());
        assertTrue(execution.getSteps().stream().allMatch(step -> "SUCCESSFUL".equals(step.getStatus())));
        // The old standby must be gone, and tb must be a new tenant with its own id, the same
        // primary and a set ObTenantId.
        assertTrue(tenantDaoManager.getTenant(oldStandbyId).isEmpty());
        ObTenantEntity standby = tenantDaoManager.nullSafeGetTenant(standbyClusterId, "tb");
        assertNotEquals(oldStandbyId, standby.getId());
        assertEquals(primaryId, standby.getPrimaryTenant().getId());
        assertTrue(standby.getObTenantId() != null);
    }

    @Test
    void aStandbyRestoredFromAPrimaryWithoutBackupsIsRefusedAndNotRecorded() {
        Map<String, Object> target = standbyPair();
        Long standbyClusterId = ((Number) target.get("standbyClusterId")).longValue();
        CreateStandbyTenantParam param =
                JsonUtils.fromJson(createParamJson(target, "tr"), CreateStandbyTenantParam.class);
        // Switches to LOG_BACKUP transport while the fixture primary has no backups.
        // createStandbyTenant must then throw, and no tenant tr may be left behind, which
        // nullSafeGetTenant throwing proves.
        param.setLogTransportMode(LogTransportMode.LOG_BACKUP);

        assertThrows(RuntimeException.class,
                () -> rebuildStandbyTenantOperationService.createStandbyTenant(standbyClusterId, param));
        assertThrows(RuntimeException.class, () -> tenantDaoManager.nullSafeGetTenant(standbyClusterId, "tr"));
    }

    @Test
    void aStandbyRepointedAfterConfirmationIsNotDisconnected() throws InterruptedException {
        Map<String, Object> target = standbyPair();
        // BACKUP_PRIMARY_TENANT is held for a manual run. The assert shows that the first step had
        // already succeeded when createSopTask returned.
        Long executionId = start(target, "BACKUP_PRIMARY_TENANT");
        assertEquals("SUCCESSFUL", sopStepService.getSopExecution(executionId).getSteps().get(0).getStatus());
        ObTenantEntity standby =
                tenantDaoManager.nullSafeGetTenant(((Number) target.get("standbyTenantId")).longValue());
        // Repoints the standby to the sys tenant of its primary's cluster after the first step has
        // confirmed the target, so the stored primary no longer matches the confirmed one.
        ObTenantEntity otherPrimary = tenantDaoManager.getSysTenant(standby.getPrimaryTenant().getClusterId());
        standby.setPrimaryTenant(otherPrimary);
        tenantDaoManager.saveTenant(standby);

        // Runs the step at one-based index 2 by hand. drive gets an empty param because the test
        // expects the execution to fail before the create step is reached.
        sopStepService.executeNextStep(executionId, ExecuteNextStepParam.builder().stepIndex(2).confirmed(true)
                .build());
        SopExecutionDetailVO execution = drive(executionId, "");

        assertEquals("FAILED", execution.getStatus());
        SopStepExecutionVO disconnect = execution.getSteps().get(2);
        // DISCONNECT_STANDBY_TENANT must fail with a message but without starting any task, and
        // the next step must stay PENDING. The standby's primary must still be the repointed one.
        assertEquals("DISCONNECT_STANDBY_TENANT", disconnect.getStepKey());
        assertEquals("FAILED", disconnect.getStatus());
        assertTrue(disconnect.getErrorMessage() != null && !disconnect.getErrorMessage().isBlank());
        assertTrue(disconnect.getTaskInstanceIds().isEmpty());
        assertEquals("PENDING", execution.getSteps().get(3).getStatus());
        assertEquals(otherPrimary.getId(),
                tenantDaoManager.nullSafeGetTenant(standby.getId()).getPrimaryTenant().getId());
    }
}
