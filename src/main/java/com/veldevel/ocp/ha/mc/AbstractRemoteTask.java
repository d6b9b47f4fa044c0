/*
 * Each run builds its sender from two connections: the leader cluster's and the connection of the
 * cluster the request's executor id names. Status is polled before each sleep, so a call that ends
 * quickly costs no wait. The remote context is read however the loop ended, including on timeout
 * or interrupt. Rollback and cancel do nothing.
 */
package com.veldevel.ocp.ha.mc;

import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallStatus;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallTaskRequest;
import com.veldevel.ocp.core.mc.operation.sender.RemoteCallSender;
import com.veldevel.ocp.core.mc.operation.sender.RemoteCallSenderImpl;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskLogRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * A subtask that has another management instance run a task: it sends the request the subclass
 * builds, waits for the remote task to end (at most getMaxWaitTimes checks spread over the timeout)
 * and lets the subclass judge and act on the outcome.
 */
@Slf4j
public abstract class AbstractRemoteTask implements Subtask {

    /**
     * Replaced on every run, and null until the first run.
     */
    protected RemoteCallSender remoteCallSender;

    /**
     * The executor id on the returned request picks which management cluster receives the call.
     */
    public abstract RemoteCallTaskRequest buildRemoteCallRequest(Context context);

    /**
     * Called even when polling stopped while the call was still RUNNING, so it must treat an
     * unfinished task as an outcome.
     */
    public abstract boolean isSuccessful(String remoteCallUuid, Context controlContext, Context taskContext);

    public abstract void executeAfterSuccess(String remoteCallUuid, Context controlContext, Context taskContext);

    public abstract void executeAfterFailure(String remoteCallUuid, Context controlContext, Context taskContext);

    /**
     * One check a second by default.
     */
    public int getMaxWaitTimes() {
        // getTimeout is read as seconds, as run also converts it that way. A timeout of 0 or less
        // still gives one check.
        return Math.max(1, getTimeout());
    }

    /**
     * Where the task a call runs is shown, on the executor.
     */
    public String getRemoteTaskUrl(String remoteCallUuid) {
        return "/task/" + remoteCallUuid;
    }

    @Override
    public Context run(Context context) {
        RemoteCallTaskRequest request = buildRemoteCallRequest(context);
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        OcpCluster executor = ocpClusterManager.getOcpCluster(request.getExecutorId());
        OcpCluster leader = ocpClusterManager.getLeaderOcpCluster();
        remoteCallSender = new RemoteCallSenderImpl(leader.getConnectProperties(), executor.getConnectProperties(),
                BeanUtils.getBean(SubtaskLogRepository.class));
        String uuid = remoteCallSender.send(request);
        log.info("{}: remote call {} sent to ocp cluster {}", getName(), uuid, request.getExecutorId());

        // The interval is never below one second. For example, a timeout of 30 with 30 checks
        // gives 1000 ms. If a subclass returns 100 checks, 300 ms is raised to 1000 ms, so waiting
        // can last up to 100 s.
        long intervalMillis = Math.max(1000L, TimeUnit.SECONDS.toMillis(getTimeout()) / getMaxWaitTimes());
        for (int i = 0; i < getMaxWaitTimes(); i++) {
            // There is no check after the last sleep; a call that finishes during it is still seen
            // through the context read below.
            if (remoteCallSender.getRemoteCallStatus(uuid) != RemoteCallStatus.RUNNING) {
                break;
            }
            try {
                TimeUnit.MILLISECONDS.sleep(intervalMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller, then leaves the loop so the outcome
                // is still judged.
                Thread.currentThread().interrupt();
                break;
            }
        }
        Context taskContext = remoteCallSender.getRemoteContext(uuid);
        if (isSuccessful(uuid, context, taskContext)) {
            executeAfterSuccess(uuid, context, taskContext);
        } else {
            executeAfterFailure(uuid, context, taskContext);
        }
        return context;
    }

    @Override
    public Context rollback(Context context) {
        // Returns the context unchanged; the remote task that was already sent is left as it is.
        return context;
    }

    @Override
    public void cancel() {}
}
