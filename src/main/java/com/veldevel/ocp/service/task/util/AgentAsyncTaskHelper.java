package com.veldevel.ocp.service.task.util;

import com.veldevel.ocp.compute.host.RemoteExecutorFactory;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.agent.AgentTaskResult;
import com.veldevel.ocp.executor.model.agent.request.ReinstallAgentRequest;
import com.veldevel.ocp.executor.model.ob.request.BootstrapRequest;
import com.veldevel.ocp.executor.model.ob.request.RunUpgradeScriptRequest;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Long jobs that an agent runs on its own (bootstrap, upgrade scripts, its own reinstall): each
 * is started with a token, then polled by that token until it ends. The token is kept in the task
 * context, so a rollback finds the agent's job.
 */
@Slf4j
public final class AgentAsyncTaskHelper {

    private static final String TOKEN_KEY = "AGENT_ASYNC_TASK_TOKEN";

    private static final int POLL_INTERVAL_SECONDS = 3;

    private static final int DEFAULT_TIMEOUT_SECONDS = 3600;

    private AgentAsyncTaskHelper() {}

    public static String generateToken() {
        return UUID.randomUUID().toString();
    }

    public static void putTokenToContext(String token, Context context) {
        context.put(TOKEN_KEY, token);
    }

    /**
     * Null when no agent job was started.
     */
    public static String getTokenFromContext(Context context) {
        return context.get(TOKEN_KEY);
    }

    /**
     * Fails with AGENT_TASK_FAILED when the bootstrap fails or outlasts its timeout.
     */
    public static void bootstrapOb(BootstrapRequest request, Long hostId) {
        AgentExecutor agent = agent(hostId);
        agent.bootstrap(request);
        int timeout = request.getTimeout() == null ? DEFAULT_TIMEOUT_SECONDS : request.getTimeout();
        waitFinished(agent, request.getTaskToken(), timeout)
                .ifPresent(error -> ExceptionUtils.throwException(ErrorCodes.AGENT_TASK_FAILED, "[Bootstrap]", error));
    }

    public static void runUpgradeScript(RunUpgradeScriptRequest request, Long hostId) {
        AgentExecutor agent = agent(hostId);
        agent.runUpgradeScript(request);
        waitFinished(agent, request.getTaskToken(), DEFAULT_TIMEOUT_SECONDS)
                .ifPresent(error -> ExceptionUtils.throwException(ErrorCodes.AGENT_TASK_FAILED,
                        "[RunUpgradeScript]", error));
    }

    /**
     * The error of the reinstall; empty when it succeeded.
     */
    public static Optional<String> reinstallOcpAgent(ReinstallAgentRequest request, long hostId) {
        AgentExecutor agent = agent(hostId);
        agent.reinstallAgent(request);
        return waitFinished(agent, request.getTaskToken(), DEFAULT_TIMEOUT_SECONDS);
    }

    /**
     * Asks the agent of the context's host to undo the job of the context's token, trying up to
     * retryTimes times with intervalSeconds between tries. A job the agent does not know fails at
     * once (see isTaskNotFoundError).
     */
    public static void rollback(Context context, int retryTimes, int intervalSeconds) {
        String token = getTokenFromContext(context);
        AgentExecutor agent = agent(ContextUtils.getHostId(context));
        for (int i = 1; ; i++) {
            try {
                agent.rollbackAgentTask(token);
                log.info("Rolled back agent task {}", token);
                return;
            } catch (RuntimeException e) {
                if (isTaskNotFoundError(e) || i >= retryTimes) {
                    throw e;
                }
                log.warn("Rollback of agent task {} failed ({}), try {} of {}", token, e.getMessage(), i, retryTimes);
                TaskUtils.waitFor(intervalSeconds);
            }
        }
    }

    public static boolean isTaskNotFoundError(Exception e) {
        return StringUtils.containsIgnoreCase(e.getMessage(), "task not found");
    }

    /**
     * The job's error, or empty when it succeeded; a job still running after the timeout gives a
     * timeout error.
     */
    private static Optional<String> waitFinished(AgentExecutor agent, String token, int timeoutSeconds) {
        long deadline = System.currentTimeMillis() + timeoutSeconds * 1000L;
        while (true) {
            AgentTaskResult result = agent.getAgentTask(token);
            if (result.isFinished()) {
                return result.isSuccess() ? Optional.empty() : Optional.of(StringUtils.defaultString(result.getError()));
            }
            if (System.currentTimeMillis() > deadline) {
                return Optional.of("not finished in " + timeoutSeconds + " seconds");
            }
            TaskUtils.waitFor(POLL_INTERVAL_SECONDS);
        }
    }

    private static AgentExecutor agent(Long hostId) {
        return BeanUtils.getBean(RemoteExecutorFactory.class).createAgentExecutor(hostId);
    }
}
