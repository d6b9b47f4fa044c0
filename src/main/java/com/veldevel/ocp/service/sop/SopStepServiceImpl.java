/*
 * Drives the steps of SOP executions through their statuses, with every step run going through
 * runStep. runStep claims the step row under a lock in one transaction, then calls the handler
 * between transactions, then either settles the step or records the failure in a later
 * transaction. Step params, task target params, the step config list and the shared execution
 * context are all stored as JSON text and parsed through the shared ObjectMapper on each call. The
 * enabled step configs decide, by step index, whether a step is a confirmation or an executable
 * step. Several entry points check task access before touching any row.
 */
package com.veldevel.ocp.service.sop;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.service.precheck.framework.common.RuleResult;
import com.veldevel.ocp.service.sop.definition.SopTypeDefinition;
import com.veldevel.ocp.service.sop.entity.SopExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepExecutionEntity;
import com.veldevel.ocp.service.sop.entity.SopStepTaskInstanceEntity;
import com.veldevel.ocp.service.sop.entity.SopTaskEntity;
import com.veldevel.ocp.service.sop.enums.SopExecutionStatus;
import com.veldevel.ocp.service.sop.enums.SopStepKind;
import com.veldevel.ocp.service.sop.enums.SopStepStatus;
import com.veldevel.ocp.service.sop.handler.ConfirmStepHandler;
import com.veldevel.ocp.service.sop.handler.ExecutableStepHandler;
import com.veldevel.ocp.service.sop.handler.SopExecutionContext;
import com.veldevel.ocp.service.sop.handler.SopStepHandler;
import com.veldevel.ocp.service.sop.model.SopExecutionDetailVO;
import com.veldevel.ocp.service.sop.model.SopStepExecutionVO;
import com.veldevel.ocp.service.sop.param.ExecuteNextStepParam;
import com.veldevel.ocp.service.sop.param.UpdateExecutionStepParam;
import com.veldevel.ocp.service.sop.repository.SopExecutionRepository;
import com.veldevel.ocp.service.sop.repository.SopStepExecutionRepository;
import com.veldevel.ocp.service.sop.repository.SopStepTaskInstanceRepository;
import com.veldevel.ocp.service.sop.repository.SopTaskRepository;
import com.veldevel.ocp.service.sop.template.SopStepConfig;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs the steps of SOP executions. A step is claimed (PENDING to RUNNING) in a short transaction,
 * then its handler runs: a confirmation step ends at once, an executable step stays RUNNING on the
 * tasks it submitted until the monitor worker settles it. A failure is recorded on the step.
 */
@Slf4j
@Service
public class SopStepServiceImpl implements SopStepService {

    private final SopExecutionRepository sopExecutionRepository;
    private final SopStepExecutionRepository sopStepExecutionRepository;
    private final SopStepTaskInstanceRepository sopStepTaskInstanceRepository;
    private final SopTaskRepository sopTaskRepository;
    private final SopStepFailureRecorder sopStepFailureRecorder;
    private final SopAuthorizationService sopAuthorizationService;
    /**
     * definition(task) takes the first entry whose SOP type matches the task's type.
     */
    private final List<SopTypeDefinition> definitions;
    /**
     * Fixed at construction. A step whose key has no entry fails in runStep with a config error,
     * which is recorded on the step like any other failure.
     */
    private final Map<String, SopStepHandler> handlersByKey;
    private final ObjectMapper objectMapper;
    /**
     * Each state change runs in its own short programmatic transaction, so the handler work in
     * runStep happens between commits and a handler failure does not undo the committed RUNNING
     * claim.
     */
    private final TransactionTemplate transactionTemplate;
    private final SopExecutionDetailAssembler sopExecutionDetailAssembler;

    public SopStepServiceImpl(SopExecutionRepository sopExecutionRepository,
            SopStepExecutionRepository sopStepExecutionRepository,
            SopStepTaskInstanceRepository sopStepTaskInstanceRepository, SopTaskRepository sopTaskRepository,
            SopStepFailureRecorder sopStepFailureRecorder, SopAuthorizationService sopAuthorizationService,
            List<SopTypeDefinition> definitions, ObjectProvider<SopStepHandler> handlers, ObjectMapper objectMapper,
            TransactionTemplate transactionTemplate, SopExecutionDetailAssembler sopExecutionDetailAssembler) {
        this.sopExecutionRepository = sopExecutionRepository;
        this.sopStepExecutionRepository = sopStepExecutionRepository;
        this.sopStepTaskInstanceRepository = sopStepTaskInstanceRepository;
        this.sopTaskRepository = sopTaskRepository;
        this.sopStepFailureRecorder = sopStepFailureRecorder;
        this.sopAuthorizationService = sopAuthorizationService;
        this.definitions = definitions;
        // orderedStream follows the beans' order, and the merge function keeps the earlier
        // handler. When two handlers share a step key, the one that comes first wins, instead of
        // toMap throwing on the duplicate key.
        this.handlersByKey = handlers.orderedStream()
                .collect(Collectors.toMap(SopStepHandler::getStepKey, Function.identity(), (first, ignored) -> first));
        this.objectMapper = objectMapper;
        this.transactionTemplate = transactionTemplate;
        this.sopExecutionDetailAssembler = sopExecutionDetailAssembler;
    }

    @Override
    public SopExecutionDetailVO getSopExecution(Long executionId) {
        SopExecutionEntity execution = nullSafeGetExecution(executionId);
        // Passes false here, while executeNextStep, retryFailedStep and updateExecutionStep pass
        // true.
        sopAuthorizationService.checkTaskAccess(execution.getSopTaskId(), false);
        return toDetailVO(execution);
    }

    @Override
    public SopExecutionDetailVO start(Long executionId) {
        SopExecutionEntity execution = nullSafeGetExecution(executionId);
        // Takes the lowest-index PENDING step, because steps() returns rows in ascending index
        // order. Unlike executeNextStep, it applies no readiness check. With no PENDING step
        // nothing runs and the current detail is returned.
        steps(executionId).stream()
                .filter(step -> step.getStatus() == SopStepStatus.PENDING)
                .findFirst()
                .ifPresent(step -> runStep(execution.getId(), step.getStepIndex()));
        // Reloaded because runStep committed the new status and current index in its own
        // transactions, so the entity loaded above is stale.
        return toDetailVO(nullSafeGetExecution(executionId));
    }

    /**
     * Runs the given step, or without an index the lowest PENDING step whose predecessors allow it.
     */
    @Override
    public SopExecutionDetailVO executeNextStep(Long executionId, ExecuteNextStepParam param) {
        SopExecutionEntity execution = nullSafeGetExecution(executionId);
        sopAuthorizationService.checkTaskAccess(execution.getSopTaskId(), true);
        // A COMPLETED or FAILED execution is refused with the step-index error code before any
        // step is looked at.
        ExceptionUtils.illegalArgs(!isTerminal(execution.getStatus()), ErrorCodes.SOP_STEP_INDEX_INVALID);
        SopTaskEntity task = nullSafeGetTask(execution.getSopTaskId());
        List<SopStepExecutionEntity> steps = steps(executionId);
        // Configs with enabled set to false are left out of this map, which is passed to
        // SopStepReadiness.isReady.
        Map<Integer, SopStepConfig> configByIndex = enabledConfigs(task);
        Integer stepIndex = param == null ? null : param.getStepIndex();
        // With an index given, that one step is picked only if it is PENDING and ready; otherwise
        // the call fails with the index in the error. With no index, the first ready PENDING step
        // in ascending order is taken. Example: steps 0 SUCCESSFUL, 1 PENDING, 2 PENDING picks 1
        // if isReady holds for it, else 2 if that one is ready.
        SopStepExecutionEntity next = steps.stream()
                .filter(step -> stepIndex == null || stepIndex.equals(step.getStepIndex()))
                .filter(step -> step.getStatus() == SopStepStatus.PENDING)
                .filter(step -> SopStepReadiness.isReady(step, steps, configByIndex))
                .findFirst()
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_STEP_INDEX_INVALID, stepIndex));
        // runStep claims the step again under a row lock. A step picked here but claimed by
        // another caller in the meantime fails the claim rather than running twice.
        runStep(executionId, next.getStepIndex());
        return toDetailVO(nullSafeGetExecution(executionId));
    }

    @Override
    public SopExecutionDetailVO retryExecution(Long executionId) {
        // Retries only the lowest-index FAILED step; with none, it throws the step-index error
        // with no index. Access is checked inside retryFailedStep.
        SopStepExecutionEntity failed = steps(executionId).stream()
                .filter(step -> step.getStatus() == SopStepStatus.FAILED)
                .findFirst()
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_STEP_INDEX_INVALID));
        return retryFailedStep(executionId, failed.getStepIndex());
    }

    /**
     * Puts a FAILED step back to PENDING (one more retry, its old task links dropped), reopens the
     * execution and runs the step again.
     */
    @Override
    public SopExecutionDetailVO retryFailedStep(Long executionId, Integer stepIndex) {
        SopExecutionEntity execution = nullSafeGetExecution(executionId);
        sopAuthorizationService.checkTaskAccess(execution.getSopTaskId(), true);
        // The reset commits before runStep, because claim opens its own transaction and must see
        // the step as PENDING.
        transactionTemplate.executeWithoutResult(status -> {
            SopStepExecutionEntity step = sopStepExecutionRepository
                    .findBySopExecutionIdAndStepIndexForUpdate(executionId, stepIndex)
                    .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_STEP_INDEX_INVALID, stepIndex));
            // A second, concurrent retry waits on the row lock and then sees PENDING, so it is
            // refused here.
            ExceptionUtils.illegalArgs(step.getStatus() == SopStepStatus.FAILED, ErrorCodes.SOP_STEP_INDEX_INVALID,
                    stepIndex);
            // Old task links are dropped, so after the rerun the step is linked only to the tasks
            // submitted by that new run.
            sopStepTaskInstanceRepository.deleteBySopStepExecutionId(step.getId());
            step.setStatus(SopStepStatus.PENDING);
            // A null count becomes 1; otherwise the count goes up by one. Example: 2 becomes 3.
            step.setRetryCount(step.getRetryCount() == null ? 1 : step.getRetryCount() + 1);
            step.setErrorMessage(null);
            step.setFinishTime(null);
            sopStepExecutionRepository.save(step);
            // Reopening the execution matters because executeNextStep refuses COMPLETED and FAILED
            // executions; after this, later steps can be run again.
            SopExecutionEntity reopened = nullSafeGetExecution(executionId);
            reopened.setStatus(SopExecutionStatus.RUNNING);
            reopened.setFinishTime(null);
            sopExecutionRepository.save(reopened);
        });
        // If the rerun fails, runStep records the failure and rethrows. The caller sees the error
        // while the committed reset stays in place.
        runStep(executionId, stepIndex);
        return toDetailVO(nullSafeGetExecution(executionId));
    }

    /**
     * Lays the given params over the step's params, has the type definition check and complete
     * them, and stores them; only a PENDING or FAILED step can be changed.
     */
    @Override
    public SopStepExecutionVO updateExecutionStep(Long executionId, Integer stepIndex,
            UpdateExecutionStepParam param) {
        SopExecutionEntity execution = nullSafeGetExecution(executionId);
        sopAuthorizationService.checkTaskAccess(execution.getSopTaskId(), true);
        SopTaskEntity task = nullSafeGetTask(execution.getSopTaskId());
        // Resolved outside the transaction, so an unsupported SOP type fails before the row is
        // locked.
        SopTypeDefinition definition = definition(task);
        SopStepExecutionEntity saved = transactionTemplate.execute(status -> {
            SopStepExecutionEntity step = sopStepExecutionRepository
                    .findBySopExecutionIdAndStepIndexForUpdate(executionId, stepIndex)
                    .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_STEP_INDEX_INVALID, stepIndex));
            // RUNNING and SUCCESSFUL steps are refused under the lock, so params cannot change
            // under a step that a claim has already started.
            ExceptionUtils.illegalArgs(step.getStatus() == SopStepStatus.PENDING
                    || step.getStatus() == SopStepStatus.FAILED, ErrorCodes.SOP_STEP_INDEX_INVALID, stepIndex);
            // The new params are merged, not replaced: request keys overwrite stored ones, and
            // stored keys missing from the request stay. Example: stored {a:1,b:2} and request
            // {b:3} give {a:1,b:3} before validation.
            if (param.getStepParam() != null) {
                Map<String, Object> stepParam = readMap(step.getStepParam());
                stepParam.putAll(param.getStepParam());
                // Validation runs on the merged map before enrichment. A failed rule throws inside
                // the transaction, so nothing from this request is saved.
                checkRule(definition.validateStepParam(step.getStepKey(), stepParam));
                definition.enrichStepParam(step.getStepKey(), stepParam);
                step.setStepParam(writeJson(stepParam));
            }
            // A null autoRun leaves the stored flag unchanged.
            if (param.getAutoRun() != null) {
                step.setAutoRun(param.getAutoRun());
            }
            step = sopStepExecutionRepository.save(step);
            // Bumps the execution's update time, the same way afterStepSucceeded does.
            sopExecutionRepository.touchUpdateTime(executionId);
            return step;
        });
        // Runs after the commit and reads the task instance ids from the saved step's link rows.
        return sopExecutionDetailAssembler.toStepExecutionVO(saved, taskInstanceIds(saved.getId()));
    }

    @Override
    public void dispatchStep(Long executionId, Integer stepIndex) {
        // Runs the named step directly, with no access or readiness check; the claim still
        // requires the step to be PENDING.
        runStep(executionId, stepIndex);
    }

    /**
     * Marks the execution changed, so the worker looks at it again in its next round.
     */
    @Override
    public void afterStepSucceeded(Long executionId, Integer stepIndex) {
        transactionTemplate.executeWithoutResult(status -> sopExecutionRepository.touchUpdateTime(executionId));
    }

    private void runStep(Long executionId, Integer stepIndex) {
        // The claim sits outside the try block. A missing or non-PENDING step throws straight to
        // the caller without a failure being recorded on it.
        SopStepExecutionEntity step = claim(executionId, stepIndex);
        // Stays null until the context is built, which tells the catch block whether there is a
        // context to save and submitted ids to pass on.
        SopExecutionContext context = null;
        try {
            SopExecutionEntity execution = nullSafeGetExecution(executionId);
            SopTaskEntity task = nullSafeGetTask(execution.getSopTaskId());
            SopTypeDefinition definition = definition(task);
            Map<String, Object> stepParam = readMap(step.getStepParam());
            Map<String, Object> targetParam = readMap(task.getTargetParam());
            // Step params are laid over the target params, so a key in both takes the step's
            // value. Example: target {zone:z1,count:3} with step {count:5} gives
            // {zone:z1,count:5}.
            targetParam.putAll(stepParam);
            context = new SopExecutionContext(task.getSopType(), executionId, stepIndex,
                    step.getStepKey(), targetParam, readMap(execution.getContext()));
            // Validation covers only the step's own params, not the merged map the handler
            // receives.
            checkRule(definition.validateStepParam(step.getStepKey(), stepParam));
            SopStepHandler handler = handlersByKey.get(step.getStepKey());
            ExceptionUtils.illegalArgs(handler != null, ErrorCodes.SOP_STEP_CONFIG_INVALID, step.getStepKey());
            handler.validate(context);
            definition.validateStepOperationObjects(step.getStepKey(), context);
            // The kind comes from the enabled configs for this index. A disabled or missing config
            // leaves kind null, which falls to the else branch and fails.
            SopStepConfig config = enabledConfigs(task).get(stepIndex);
            SopStepKind kind = config == null ? null : config.getStepKind();
            // A LinkedHashSet drops an id returned twice and keeps the first-seen order for the
            // link rows.
            Set<Long> taskIds = new LinkedHashSet<>();
            // The configured kind and the handler's type must agree. A CONFIRMATION step whose
            // handler is not a ConfirmStepHandler, or an EXECUTABLE step whose handler is not an
            // ExecutableStepHandler, fails as a config error.
            if (kind == SopStepKind.CONFIRMATION && handler instanceof ConfirmStepHandler) {
                ((ConfirmStepHandler) handler).confirm(context);
            } else if (kind == SopStepKind.EXECUTABLE && handler instanceof ExecutableStepHandler) {
                // Ids recorded on the context while executing are added first, then the returned
                // list, which may be null.
                List<Long> submitted = ((ExecutableStepHandler) handler).execute(context);
                taskIds.addAll(context.getSubmittedTaskInstanceIds());
                if (submitted != null) {
                    taskIds.addAll(submitted);
                }
            } else {
                throw ExceptionUtils.newException(ErrorCodes.SOP_STEP_CONFIG_INVALID, step.getStepKey());
            }
            // An empty id set, which is always the case for a confirmation step, ends the step
            // SUCCESSFUL in settle. Otherwise the step stays RUNNING with its tasks linked.
            settle(step.getId(), executionId, context, taskIds);
        } catch (RuntimeException e) {
            log.warn("SOP step failed, executionId={}, stepIndex={}, stepKey={}", executionId, stepIndex,
                    step.getStepKey(), e);
            // The context is saved first, so values a handler put before failing are kept for
            // later steps and retries.
            if (context != null) {
                saveContext(executionId, context);
            }
            // String.valueOf turns a null message into the text null. Without a context, an empty
            // id list is passed.
            sopStepFailureRecorder.recordFailure(executionId, step.getId(), String.valueOf(e.getMessage()),
                    context == null ? List.of() : context.getSubmittedTaskInstanceIds());
            // Rethrown after recording, so callers such as executeNextStep and retryFailedStep
            // still see the error.
            throw e;
        }
    }

    /**
     * PENDING to RUNNING under the row lock, so a step runs once even when the worker and a user
     * start it at the same time.
     */
    private SopStepExecutionEntity claim(Long executionId, Integer stepIndex) {
        return transactionTemplate.execute(status -> {
            SopStepExecutionEntity step = sopStepExecutionRepository
                    .findBySopExecutionIdAndStepIndexForUpdate(executionId, stepIndex)
                    .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_STEP_INDEX_INVALID, stepIndex));
            // Any status but PENDING is refused, so a FAILED step must first be reset by
            // retryFailedStep before it can run again.
            ExceptionUtils.illegalArgs(step.getStatus() == SopStepStatus.PENDING, ErrorCodes.SOP_STEP_INDEX_INVALID,
                    stepIndex);
            // The start time is reset on each claim, so after a retry it shows the latest run.
            // Finish time and error message are cleared for the same reason.
            step.setStatus(SopStepStatus.RUNNING);
            step.setStartTime(OffsetDateTime.now());
            step.setFinishTime(null);
            step.setErrorMessage(null);
            step = sopStepExecutionRepository.save(step);
            // The execution goes to RUNNING and points at the claimed step in the same transaction
            // as the step's own change.
            SopExecutionEntity execution = nullSafeGetExecution(executionId);
            execution.setStatus(SopExecutionStatus.RUNNING);
            execution.setCurrentStepIndex(stepIndex);
            sopExecutionRepository.save(execution);
            return step;
        });
    }

    /**
     * Stores the context, links the submitted tasks, and ends the step unless it waits on tasks.
     */
    private void settle(Long stepId, Long executionId, SopExecutionContext context, Set<Long> taskIds) {
        transactionTemplate.executeWithoutResult(status -> {
            // Reloaded by id, because the claimed entity was saved in an earlier transaction.
            SopStepExecutionEntity step = sopStepExecutionRepository.findById(stepId).orElseThrow();
            // Saves one link row per task id; an empty set saves nothing.
            sopStepTaskInstanceRepository.saveAll(taskIds.stream()
                    .map(taskId -> SopStepTaskInstanceEntity.builder()
                            .sopStepExecutionId(stepId)
                            .taskInstanceId(taskId)
                            .build())
                    .collect(Collectors.toList()));
            if (taskIds.isEmpty()) {
                step.setStatus(SopStepStatus.SUCCESSFUL);
                step.setFinishTime(OffsetDateTime.now());
                sopStepExecutionRepository.save(step);
            }
            SopExecutionEntity execution = nullSafeGetExecution(executionId);
            // The whole shared map, including what this step put into it, overwrites the stored
            // context JSON.
            execution.setContext(writeJson(context.getContext()));
            // Read after the save in the same transaction, so this step's new status is counted.
            List<SopStepExecutionEntity> steps = steps(executionId);
            // The current index becomes the lowest index not yet SUCCESSFUL; if every step is
            // SUCCESSFUL, the value set by claim stays. Example: 0 SUCCESSFUL, 1 SUCCESSFUL, 2
            // RUNNING gives 2.
            steps.stream()
                    .filter(s -> s.getStatus() != SopStepStatus.SUCCESSFUL)
                    .map(SopStepExecutionEntity::getStepIndex)
                    .min(Integer::compareTo)
                    .ifPresent(execution::setCurrentStepIndex);
            SopExecutionStatusUpdater.recompute(execution, steps, false);
            sopExecutionRepository.save(execution);
        });
    }

    /**
     * Writes only the context. A missing execution row is skipped rather than thrown on, so the
     * failure path still reaches the recorder.
     */
    private void saveContext(Long executionId, SopExecutionContext context) {
        transactionTemplate.executeWithoutResult(status -> sopExecutionRepository.findById(executionId)
                .ifPresent(execution -> {
                    execution.setContext(writeJson(context.getContext()));
                    sopExecutionRepository.save(execution);
                }));
    }

    /**
     * A null result counts as passed. Otherwise the failed causes' toString becomes the error
     * argument.
     */
    private static void checkRule(RuleResult result) {
        if (result != null && !result.isPassed()) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_STEP_CONFIG_INVALID,
                    result.getFailedCauses().toString());
        }
    }

    /**
     * Only COMPLETED and FAILED count as terminal; any other status lets executeNextStep go on.
     */
    private static boolean isTerminal(SopExecutionStatus status) {
        return status == SopExecutionStatus.COMPLETED || status == SopExecutionStatus.FAILED;
    }

    private SopExecutionEntity nullSafeGetExecution(Long executionId) {
        return sopExecutionRepository.findById(executionId)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_TASK_NOT_FOUND, executionId));
    }

    private SopTaskEntity nullSafeGetTask(Long taskId) {
        return sopTaskRepository.findById(taskId)
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_TASK_NOT_FOUND, taskId));
    }

    /**
     * Takes the first definition whose SOP type is the task's; with none, it throws
     * SOP_TYPE_UNSUPPORTED.
     */
    private SopTypeDefinition definition(SopTaskEntity task) {
        return definitions.stream()
                .filter(d -> d.getSopType() == task.getSopType())
                .findFirst()
                .orElseThrow(() -> ExceptionUtils.newException(ErrorCodes.SOP_TYPE_UNSUPPORTED));
    }

    /**
     * Rows come in ascending step index, which the findFirst calls in start, executeNextStep and
     * retryExecution rely on to pick the lowest index.
     */
    private List<SopStepExecutionEntity> steps(Long executionId) {
        return sopStepExecutionRepository.findBySopExecutionIdOrderByStepIndexAsc(executionId);
    }

    /**
     * A null enabled flag counts as enabled; only an explicit false drops a config. If two configs
     * share a step index, the later one in the list wins. Any exception while parsing or
     * collecting becomes SOP_STEP_CONFIG_INVALID.
     */
    private Map<Integer, SopStepConfig> enabledConfigs(SopTaskEntity task) {
        try {
            List<SopStepConfig> configs = objectMapper.readValue(task.getStepConfig(),
                    new TypeReference<List<SopStepConfig>>() {});
            return configs.stream()
                    .filter(config -> !Boolean.FALSE.equals(config.getEnabled()))
                    .collect(Collectors.toMap(SopStepConfig::getStepIndex, Function.identity(), (a, b) -> b));
        } catch (Exception e) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_STEP_CONFIG_INVALID, e.getMessage());
        }
    }

    private List<Long> taskInstanceIds(Long stepId) {
        return sopStepTaskInstanceRepository.findBySopStepExecutionId(stepId).stream()
                .map(SopStepTaskInstanceEntity::getTaskInstanceId)
                .collect(Collectors.toList());
    }

    private SopExecutionDetailVO toDetailVO(SopExecutionEntity execution) {
        return sopExecutionDetailAssembler.toExecutionDetailVO(execution, steps(execution.getId()));
    }

    /**
     * Returns a fresh mutable map on each call, empty for null or blank text, so callers can
     * putAll into it safely. A parse failure throws SOP_STEP_CONTEXT_INVALID.
     */
    private Map<String, Object> readMap(String json) {
        if (json == null || json.isBlank()) {
            return new HashMap<>();
        }
        try {
            return objectMapper.readValue(json, new TypeReference<HashMap<String, Object>>() {});
        } catch (Exception e) {
            throw ExceptionUtils.newException(ErrorCodes.SOP_STEP_CONTEXT_INVALID, "json", e.getMessage());
        }
    }

    /**
     * Failures surface as IllegalStateException, a RuntimeException, so inside runStep they are
     * caught and recorded as step failures.
     */
    private String writeJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
