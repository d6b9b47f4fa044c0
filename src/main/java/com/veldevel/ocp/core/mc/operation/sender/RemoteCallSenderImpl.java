/*
 * Runs each remote call as a manual task on this server's task engine. send builds the task
 * context, stamps the caller and executor ids on it, builds the template and submits it; the task
 * id becomes the call's uuid. Every other method parses that uuid back to a long and looks the
 * task up again. waitForEnd polls without a time limit until the status is terminal, and get reads
 * the JSON result from the task's context.
 */
package com.veldevel.ocp.core.mc.operation.sender;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.config.OcpClusterProperty;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallStatus;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallCommonRequest;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallTaskRequest;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskLogRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.manager.TaskInstanceManager;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * This server is the executor of every call (a single management instance): the template of a call
 * runs here through the task engine, and the id of a call is the id of that task.
 */
@Slf4j
public class RemoteCallSenderImpl implements RemoteCallSender {

    /**
     * A call that ends at 1.2 s is seen by the check at 1.5 s, after polls at 0, 0.5 and 1.0 s.
     */
    private static final long POLL_INTERVAL_MILLIS = 500;

    private final OcpClusterProperty.MetaDbProperties executorConnectProperties;

    /**
     * The leader's metadb and the caller's subtask logs are only needed when the executor is another
     * instance.
     */
    public RemoteCallSenderImpl(OcpClusterProperty.MetaDbProperties leaderConnectProperties,
            OcpClusterProperty.MetaDbProperties executorConnectProperties, SubtaskLogRepository subtaskLogRepository) {
        // Only the executor settings are kept, and they are used only to name the metadb in the
        // send log line.
        this.executorConnectProperties = executorConnectProperties;
    }

    @Override
    public String send(RemoteCallCommonRequest request) {
        // Only task requests are handled here; any other subtype throws ClassCastException.
        RemoteCallTaskRequest taskRequest = (RemoteCallTaskRequest) request;
        // A null task context starts empty. Otherwise a new Context is built from it before the
        // ids are added.
        Context taskContext = taskRequest.getTaskInfo().getTaskContext() == null ? new Context()
                : new Context(taskRequest.getTaskInfo().getTaskContext());
        // String.valueOf turns a null id into the text "null".
        taskContext.put(ContextKey.MC_OPERATION_REMOTE_CALL_CALLER_ID, String.valueOf(request.getCallerId()));
        taskContext.put(ContextKey.MC_OPERATION_REMOTE_CALL_EXECUTOR_ID, String.valueOf(request.getExecutorId()));
        // toTemplate can throw IllegalArgumentException before anything is submitted.
        TaskInstance task = taskInstanceManager().submitManualTask(
                taskRequest.getTaskInfo().getTemplateElements().toTemplate(), taskContext);
        // Task 42 gives uuid "42". A uuid that is not numeric makes every lookup throw
        // NumberFormatException.
        String uuid = String.valueOf(task.getId());
        log.info("Remote call {} sent by {} to {} on metadb {}:{}, caller context {}", uuid, request.getCallerId(),
                request.getExecutorId(), executorConnectProperties.getHost(), executorConnectProperties.getPort(),
                request.getContext() == null ? null : request.getContext().getStringMap());
        return uuid;
    }

    @Override
    public RemoteCallStatus getRemoteCallStatus(String uuid) {
        // Reads the task fresh on each call, with no caching.
        return RemoteCallStatus.of(taskInstanceManager().getTaskInstance(Long.parseLong(uuid)).getStatus());
    }

    @Override
    public boolean waitForSuccess(String uuid) {
        // Any terminal status other than SUCCESSFUL gives false.
        return waitForEnd(uuid) == RemoteCallStatus.SUCCESSFUL;
    }

    @Override
    public <T> Optional<T> get(String uuid, Class<T> type) {
        // Waits whatever the outcome, so the result is read even from a failed call.
        waitForEnd(uuid);
        String json = getRemoteContext(uuid).get(ContextKey.MC_OPERATION_REMOTE_CALL_RESULT_JSON);
        // Null or empty JSON gives empty, and JSON that parses to null also gives empty.
        return StringUtils.isEmpty(json) ? Optional.empty() : Optional.ofNullable(JsonUtils.fromJson(json, type));
    }

    @Override
    public Context getRemoteContext(String uuid) {
        // Does not wait, so a running task's context may still change.
        return taskInstanceManager().getTaskInstance(Long.parseLong(uuid)).getContext();
    }

    private RemoteCallStatus waitForEnd(String uuid) {
        RemoteCallStatus status = getRemoteCallStatus(uuid);
        while (!status.isTerminated()) {
            try {
                TimeUnit.MILLISECONDS.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before throwing so that callers still see it.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while waiting for remote call " + uuid, e);
            }
            status = getRemoteCallStatus(uuid);
        }
        log.info("Remote call {} ended: {}", uuid, status);
        return status;
    }

    private TaskInstanceManager taskInstanceManager() {
        // The manager is looked up on each use, not injected.
        return BeanUtils.getBean(TaskInstanceManager.class);
    }
}
