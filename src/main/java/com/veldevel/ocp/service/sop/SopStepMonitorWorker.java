/*
 * Sweeps active SOP executions (RUNNING or WAITING_CONFIRM) in batches ordered by id, within a
 * time budget, and resumes from a saved id cursor on the next call. For each batch it bulk-loads
 * tasks, steps, step-to-task-instance links and task instance states. It then polls running steps
 * to mark them successful or failed, and dispatches pending steps that are ready and auto-run
 * under the executor's or the task creator's security context. Finally it re-reads the executions
 * it dispatched and recomputes their current step index and status. The cursor and the
 * waiting-confirm signature map are unsynchronized instance fields shared across calls to work().
 */
package com.veldevel.ocp.service.sop;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.security.model.AuthenticatedUser;
import com.veldevel.ocp.service.iam.user.UserService;
import com.veldevel.ocp.service.sop.entity.SopExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepTaskInstanceEntity;
import com.veldevel.ocp.service.sop.entity.SopTaskEntity;
import com.veldevel.ocp.service.sop.enums.SopExecutionStatus;
import com.veldevel.ocp.service.sop.enums.SopStepStatus;
import com.veldevel.ocp.service.sop.repository.SopExecutionRepository;
import com.veldevel.ocp.service.sop.repository.SopStepExecutionRepository;
import com.veldevel.ocp.service.sop.repository.SopStepTaskInstanceRepository;
import com.veldevel.ocp.service.sop.repository.SopTaskRepository;
import com.veldevel.ocp.service.sop.template.SopStepConfig;
import com.veldevel.ocp.service.task.TaskService;
import com.veldevel.ocp.service.task.model.TaskInstanceStateInfo;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class SopStepMonitorWorker {

    /**
     * Only executions in these statuses are fetched, so COMPLETED and FAILED executions are never
     * loaded by work().
     */
    private static final List<SopExecutionStatus> ACTIVE_STATUSES = Arrays.asList(SopExecutionStatus.RUNNING,
            SopExecutionStatus.WAITING_CONFIRM);
    private static final int EXECUTION_BATCH_SIZE = 100;
    /**
     * Fifty seconds. The deadline is checked only between batches, so one slow batch can run past
     * it.
     */
    private static final long DEFAULT_WORK_BUDGET_MILLIS = 50L * 1000L;

    private long workBudgetMillis = DEFAULT_WORK_BUDGET_MILLIS;
    /**
     * Id of the last execution handled; the next work() call fetches ids greater than it. Zero
     * means start from the lowest id.
     */
    private long executionCursor;
    /**
     * Keyed by execution id. Each entry records the step index and update time seen when a
     * WAITING_CONFIRM execution was last processed, so shouldProcess can skip it while neither
     * changes.
     */
    private final Map<Long, WaitingConfirmSignature> waitingConfirmSignatures = new HashMap<>();

    @Autowired
    private SopStepExecutionRepository sopStepExecutionRepository;

    @Autowired
    private SopStepTaskInstanceRepository sopStepTaskInstanceRepository;

    @Autowired
    private SopExecutionRepository sopExecutionRepository;

    @Autowired
    private SopTaskRepository sopTaskRepository;

    @Autowired
    private SopStepService sopStepService;

    @Autowired
    private TaskService taskService;

    @Autowired
    private UserService userService;

    @Autowired
    private ObjectMapper objectMapper;

    public void work() {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(workBudgetMillis);
        long cursor = executionCursor;
        // Each pass fetches the next 100 active executions above the cursor, so rows whose status
        // changes mid-sweep are simply picked up or dropped by later queries.
        while (System.nanoTime() < deadline) {
            List<SopExecutionEntity> executions = sopExecutionRepository
                    .findAllByStatusInAndIdGreaterThanOrderByIdAsc(ACTIVE_STATUSES, cursor,
                            PageRequest.of(0, EXECUTION_BATCH_SIZE));
            // An empty page either means nothing is active at all (cursor already 0, stop) or the
            // sweep ran off the end. For example, with cursor 500 and no active ids above it, the
            // sweep restarts from 0 while budget remains.
            if (executions.isEmpty()) {
                if (cursor == 0) {
                    executionCursor = 0;
                    return;
                }
                cursor = 0;
                executionCursor = 0;
                continue;
            }
            processExecutionBatch(executions);
            cursor = executions.get(executions.size() - 1).getId();
            // The cursor is saved after every batch, so if a later batch throws out of work(), the
            // next call still resumes after this one.
            executionCursor = cursor;
            // A short page, such as 37 rows against a size of 100, means the end was reached. The
            // cursor is reset so the next call starts over, instead of wrapping around within this
            // call.
            if (executions.size() < EXECUTION_BATCH_SIZE) {
                executionCursor = 0;
                return;
            }
        }
        // The budget ran out mid-sweep; the next call continues after the last processed id.
        executionCursor = cursor;
    }

    /**
     * Runs in two passes. The first polls and dispatches steps for each execution. The second
     * recomputes the current step index and status, using fresh data for executions that were
     * dispatched.
     */
    void processExecutionBatch(List<SopExecutionEntity> executions) {
        // WAITING_CONFIRM executions unchanged since they were last remembered are dropped before
        // any repository call.
        executions = executions.stream()
                .filter(this::shouldProcess)
                .collect(Collectors.toList());
        if (executions.isEmpty()) {
            return;
        }
        List<Long> executionIds = executions.stream()
                .map(SopExecutionEntity::getId)
                .collect(Collectors.toList());
        List<Long> taskIds = executions.stream()
                .map(SopExecutionEntity::getSopTaskId)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        Map<Long, SopTaskEntity> tasksById = sopTaskRepository.findAllByIdIn(taskIds)
                .stream()
                .collect(Collectors.toMap(SopTaskEntity::getId, Function.identity()));
        // groupingBy keeps encounter order, so each execution's list stays in ascending step index
        // order as the query returned it.
        Map<Long, List<SopStepExecutionEntity>> stepsByExecutionId = sopStepExecutionRepository
                .findBySopExecutionIdInOrderBySopExecutionIdAscStepIndexAsc(executionIds)
                .stream()
                .collect(Collectors.groupingBy(SopStepExecutionEntity::getSopExecutionId));
        // Only RUNNING steps are polled, so task instance links are loaded just for those.
        List<Long> runningStepIds = stepsByExecutionId.values().stream()
                .flatMap(Collection::stream)
                .filter(step -> step.getStatus() == SopStepStatus.RUNNING)
                .map(SopStepExecutionEntity::getId)
                .collect(Collectors.toList());
        Map<Long, List<SopStepTaskInstanceEntity>> associationsByStepId = runningStepIds.isEmpty()
                ? Collections.emptyMap()
                : sopStepTaskInstanceRepository.findBySopStepExecutionIdIn(runningStepIds)
                        .stream()
                        .collect(Collectors.groupingBy(SopStepTaskInstanceEntity::getSopStepExecutionId));
        List<Long> taskInstanceIds = associationsByStepId.values().stream()
                .flatMap(Collection::stream)
                .map(SopStepTaskInstanceEntity::getTaskInstanceId)
                .filter(Objects::nonNull)
                .distinct()
                .collect(Collectors.toList());
        // A null result is treated as no states. Any task instance without a state then counts as
        // neither finished nor successful, and its step stays RUNNING.
        Map<Long, TaskInstanceStateInfo> taskStateInfos = taskInstanceIds.isEmpty()
                ? Collections.emptyMap()
                : Optional.ofNullable(taskService.listTaskInstanceStateInfos(taskInstanceIds))
                        .orElse(Collections.emptyMap());
        Map<Long, Boolean> readyManualByExecutionId = new HashMap<>();
        Set<Long> dispatchedExecutionIds = new HashSet<>();
        Set<Long> failedExecutionIds = new HashSet<>();

        // Exceptions are caught per execution. A failed execution is recorded so the second pass
        // leaves its status untouched, and the rest of the batch continues.
        for (SopExecutionEntity execution : executions) {
            try {
                SopTaskEntity task = tasksById.get(execution.getSopTaskId());
                if (task == null || isTerminal(execution.getStatus())) {
                    continue;
                }
                List<SopStepExecutionEntity> steps = stepsByExecutionId.getOrDefault(execution.getId(),
                        Collections.emptyList());
                // Malformed step config JSON throws here and marks the whole execution as failed
                // for this pass.
                Map<Integer, SopStepConfig> configByIndex = readStepConfigs(task.getStepConfig());
                // Polling runs before the readiness check and updates the same step objects in
                // place, so a step that just succeeded can unblock its successor in this same
                // pass.
                for (SopStepExecutionEntity step : steps) {
                    if (step.getStatus() == SopStepStatus.RUNNING) {
                        pollRunningStep(step,
                                associationsByStepId.getOrDefault(step.getId(), Collections.emptyList()),
                                taskStateInfos);
                    }
                }
                boolean hasReadyAwaitingConfirm = false;
                List<SopStepExecutionEntity> sorted = steps.stream()
                        .sorted(Comparator.comparingInt(SopStepExecutionEntity::getStepIndex))
                        .collect(Collectors.toList());
                for (SopStepExecutionEntity step : sorted) {
                    if (step.getStatus() != SopStepStatus.PENDING
                            || !SopStepReadiness.isReady(step, steps, configByIndex)) {
                        continue;
                    }
                    SopStepConfig stepConfig = configByIndex.get(step.getStepIndex());
                    // A ready step whose required parameters are missing needs user input, so it
                    // is counted as awaiting confirmation rather than dispatched.
                    if (!SopStepParamReadiness.isParamReady(
                            stepConfig == null ? null : stepConfig.getRequiredParamKeys(),
                            readMap(task.getTargetParam()), readMap(step.getStepParam()))) {
                        hasReadyAwaitingConfirm = true;
                        continue;
                    }
                    // An autoRun of null or false is treated as manual: the step is only flagged
                    // as ready for confirmation.
                    if (Boolean.TRUE.equals(step.getAutoRun())) {
                        try {
                            // A dispatch failure is only logged. The execution is not added to
                            // failedExecutionIds, so its status is still recomputed below.
                            dispatchStepWithUserContext(execution, step, task);
                            dispatchedExecutionIds.add(execution.getId());
                        } catch (Exception e) {
                            log.warn("Failed to dispatch SOP step executionId={} stepIndex={}",
                                    execution.getId(), step.getStepIndex(), e);
                        }
                    } else {
                        hasReadyAwaitingConfirm = true;
                    }
                }
                readyManualByExecutionId.put(execution.getId(), hasReadyAwaitingConfirm);
                // Records the signature from the execution as it was loaded at batch start, before
                // the second pass recomputes its status.
                rememberSignature(execution);
            } catch (Exception e) {
                failedExecutionIds.add(execution.getId());
                log.warn("Failed to process SOP execution id={}", execution.getId(), e);
            }
        }

        // dispatchStep changes state through the service, so dispatched executions and their steps
        // are reloaded. All others fall back to the objects already in memory.
        Map<Long, SopExecutionEntity> refreshedExecutions = dispatchedExecutionIds.isEmpty()
                ? Collections.emptyMap()
                : sopExecutionRepository.findAllById(new ArrayList<>(dispatchedExecutionIds))
                        .stream()
                        .collect(Collectors.toMap(SopExecutionEntity::getId, Function.identity()));
        Map<Long, List<SopStepExecutionEntity>> refreshedStepsByExecutionId = dispatchedExecutionIds.isEmpty()
                ? Collections.emptyMap()
                : sopStepExecutionRepository.findBySopExecutionIdInOrderBySopExecutionIdAscStepIndexAsc(
                        new ArrayList<>(dispatchedExecutionIds))
                        .stream()
                        .collect(Collectors.groupingBy(SopStepExecutionEntity::getSopExecutionId));

        // This loop runs for every execution that passed the filter, including ones skipped
        // above, except those whose processing failed. Failures are caught per execution.
        for (SopExecutionEntity execution : executions) {
            if (failedExecutionIds.contains(execution.getId())) {
                continue;
            }
            try {
                SopExecutionEntity currentExecution = refreshedExecutions.getOrDefault(execution.getId(), execution);
                List<SopStepExecutionEntity> currentSteps = refreshedStepsByExecutionId.getOrDefault(execution.getId(),
                        stepsByExecutionId.getOrDefault(execution.getId(), Collections.emptyList()));
                // The current step index is set first, so the status recompute and any save see
                // the updated index.
                updateCurrentStepIndex(currentExecution, currentSteps);
                recomputeExecutionStatus(currentExecution, currentSteps,
                        Boolean.TRUE.equals(readyManualByExecutionId.get(execution.getId())));
            } catch (Exception e) {
                log.warn("Failed to update SOP execution status id={}", execution.getId(), e);
            }
        }
    }

    private boolean isTerminal(SopExecutionStatus status) {
        return status == SopExecutionStatus.COMPLETED || status == SopExecutionStatus.FAILED;
    }

    /**
     * A WAITING_CONFIRM execution is skipped only if it has a non-null update time and the same
     * step index and update time as its remembered signature. Any change to either makes it
     * eligible again.
     */
    private boolean shouldProcess(SopExecutionEntity execution) {
        if (execution.getStatus() == SopExecutionStatus.WAITING_CONFIRM && execution.getUpdateTime() != null) {
            WaitingConfirmSignature signature =
                    new WaitingConfirmSignature(execution.getCurrentStepIndex(), execution.getUpdateTime());
            return !signature.equals(waitingConfirmSignatures.get(execution.getId()));
        }
        return true;
    }

    /**
     * Non-waiting executions lose their entry, so a later return to WAITING_CONFIRM is always
     * processed at least once.
     */
    private void rememberSignature(SopExecutionEntity execution) {
        if (execution.getStatus() == SopExecutionStatus.WAITING_CONFIRM && execution.getUpdateTime() != null) {
            waitingConfirmSignatures.put(execution.getId(),
                    new WaitingConfirmSignature(execution.getCurrentStepIndex(), execution.getUpdateTime()));
        } else {
            waitingConfirmSignatures.remove(execution.getId());
        }
    }

    /**
     * Value pair compared with Objects.equals, so either field may be null and still compare
     * equal.
     */
    private static final class WaitingConfirmSignature {

        private final Integer currentStepIndex;
        private final OffsetDateTime updateTime;

        private WaitingConfirmSignature(Integer currentStepIndex, OffsetDateTime updateTime) {
            this.currentStepIndex = currentStepIndex;
            this.updateTime = updateTime;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof WaitingConfirmSignature)) {
                return false;
            }
            WaitingConfirmSignature other = (WaitingConfirmSignature) obj;
            return Objects.equals(this.currentStepIndex, other.currentStepIndex)
                    && Objects.equals(this.updateTime, other.updateTime);
        }

        @Override
        public int hashCode() {
            return Objects.hash(currentStepIndex, updateTime);
        }
    }

    /**
     * The caller's security context is captured and restored in finally, so the worker thread does
     * not keep the user's authentication after dispatch, even if dispatch throws.
     */
    private void dispatchStepWithUserContext(SopExecutionEntity execution, SopStepExecutionEntity step,
            SopTaskEntity task) {
        SecurityContext originalContext = SecurityContextHolder.getContext();
        try {
            setUserContext(resolveWorkerUsername(execution, task));
            sopStepService.dispatchStep(execution.getId(), step.getStepIndex());
        } finally {
            SecurityContextHolder.setContext(originalContext);
        }
    }

    /**
     * A non-blank executor wins; otherwise the task creator is used, which may itself be null or
     * blank.
     */
    private String resolveWorkerUsername(SopExecutionEntity execution, SopTaskEntity task) {
        if (execution.getExecutor() != null && !execution.getExecutor().isBlank()) {
            return execution.getExecutor();
        }
        return task.getCreator();
    }

    /**
     * With no usable username the thread's existing context is left in place, and dispatch runs
     * under it.
     */
    private void setUserContext(String username) {
        if (username == null || username.isBlank()) {
            return;
        }
        AuthenticatedUser user = userService.findAuthenticatedUser(username);
        // The three-argument constructor with authorities yields a token marked as authenticated.
        Authentication authentication = new UsernamePasswordAuthenticationToken(
                user,
                user.getPassword(),
                user.getAuthorities());
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
    }

    private void pollRunningStep(SopStepExecutionEntity step, List<SopStepTaskInstanceEntity> associations,
            Map<Long, TaskInstanceStateInfo> taskStateInfos) {
        if (associations.isEmpty()) {
            // 没有关联的任务实例时，本轮先跳过。
            return;
        }
        updateRunningStep(step, associations, taskStateInfos);
    }

    /**
     * A missing state counts as not successful and not finished. A rolled-back success counts as
     * failed. For example, with tasks SUCCESSFUL, FAILED and RUNNING, nothing changes until the
     * running one finishes, and then the step becomes FAILED listing the failed instance. A step
     * still waiting on any task is left RUNNING.
     */
    private void updateRunningStep(SopStepExecutionEntity step, List<SopStepTaskInstanceEntity> associations,
            Map<Long, TaskInstanceStateInfo> taskStateInfos) {
        boolean allSuccessful = true;
        boolean allFinished = true;
        boolean hasFailed = false;
        List<String> failedTasks = new ArrayList<>();
        for (SopStepTaskInstanceEntity association : associations) {
            TaskInstanceStateInfo stateInfo = taskStateInfos.get(association.getTaskInstanceId());
            if (!SopStepTaskStateMapper.isSuccessful(stateInfo)) {
                allSuccessful = false;
            }
            if (SopStepTaskStateMapper.isFailed(stateInfo)) {
                hasFailed = true;
                failedTasks.add(association.getTaskInstanceId() + ":" + SopStepTaskStateMapper.describe(stateInfo));
            } else if (!SopStepTaskStateMapper.isFinished(stateInfo)) {
                allFinished = false;
            }
        }
        if (allSuccessful) {
            // The service callback runs before the step is saved as SUCCESSFUL. If it throws, the
            // step stays RUNNING and the execution is marked failed for this pass.
            sopStepService.afterStepSucceeded(step.getSopExecutionId(), step.getStepIndex());
            step.setStatus(SopStepStatus.SUCCESSFUL);
            step.setFinishTime(OffsetDateTime.now());
            sopStepExecutionRepository.save(step);
        } else if (allFinished && hasFailed) {
            step.setStatus(SopStepStatus.FAILED);
            step.setErrorMessage("TaskInstance failures: " + String.join(", ", failedTasks));
            step.setFinishTime(OffsetDateTime.now());
            sopStepExecutionRepository.save(step);
        }
    }

    /**
     * Chooses the lowest step index not yet successful. With steps 0 and 1 successful and steps 2
     * and 3 pending, the index is 2. If every step succeeded it falls back to the highest index,
     * and with no steps the index is left unchanged.
     */
    private void updateCurrentStepIndex(SopExecutionEntity execution, List<SopStepExecutionEntity> steps) {
        steps.stream()
                .filter(step -> step.getStatus() != SopStepStatus.SUCCESSFUL)
                .map(SopStepExecutionEntity::getStepIndex)
                .min(Integer::compareTo)
                .ifPresentOrElse(execution::setCurrentStepIndex,
                        () -> steps.stream()
                                .map(SopStepExecutionEntity::getStepIndex)
                                .max(Integer::compareTo)
                                .ifPresent(execution::setCurrentStepIndex));
    }

    /**
     * The execution is saved only when the updater reports a change.
     */
    private void recomputeExecutionStatus(SopExecutionEntity execution, List<SopStepExecutionEntity> steps,
            boolean hasReadyAwaitingConfirm) {
        if (SopExecutionStatusUpdater.recompute(execution, steps, hasReadyAwaitingConfirm)) {
            sopExecutionRepository.save(execution);
        }
    }

    /**
     * Configs with enabled explicitly false are left out of the map, while null counts as enabled.
     * A duplicate step index keeps the later config. Parse errors surface as RuntimeException.
     */
    private Map<Integer, SopStepConfig> readStepConfigs(String json) {
        try {
            List<SopStepConfig> list = objectMapper.readValue(json, new TypeReference<List<SopStepConfig>>() {});
            Map<Integer, SopStepConfig> map = new HashMap<>();
            for (SopStepConfig cfg : list) {
                if (Boolean.FALSE.equals(cfg.getEnabled())) {
                    continue;
                }
                map.put(cfg.getStepIndex(), cfg);
            }
            return map;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Blank or null JSON yields an immutable empty map instead of a parse error.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> readMap(String json) {
        if (json == null || json.isBlank()) {
            return Map.of();
        }
        try {
            return objectMapper.readValue(json, Map.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
