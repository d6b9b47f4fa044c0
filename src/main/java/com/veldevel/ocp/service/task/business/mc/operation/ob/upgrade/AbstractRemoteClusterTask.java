/*
 * Asks the OCP that manages a given OB cluster to run a task template, then decides the outcome by
 * querying the status of that remote call. buildRemoteCallRequest finds the cluster for the
 * current parallel branch's id and the context's cluster name, and records the operating and
 * executor cluster ids in the local context. It then lets subclasses shape the remote context
 * through customizeContext and wraps the subclass's template elements in an EXECUTE request. A
 * call counts as successful only on SUCCESSFUL status; failure logs the task name and throws.
 * Subclasses supply the context key that holds cluster ids and the template to run.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.upgrade;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallRequestType;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallStatus;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallTaskType;
import com.veldevel.ocp.core.mc.operation.model.BuildTemplateMode;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallTaskInfo;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallTaskRequest;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.ha.mc.AbstractRemoteTask;
import com.veldevel.ocp.ha.mc.util.McObOperationTaskUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractRemoteClusterTask extends AbstractRemoteTask {

    public abstract TemplateElements getTemplateElements(Context context);

    public abstract ContextKey getContextKeyOfObClusterIds();

    /**
     * The default copies the whole current context into the remote one. Subclasses override this
     * to put the branch's single cluster id under a task-specific key before merging, so the
     * remote task can read it as a plain value.
     */
    public void customizeContext(Context current, Context remote) {
        remote.merge(current);
    }

    /**
     * Returns the id assigned to the current parallel branch under contextKey, not the whole list
     * stored there.
     */
    public Long getObClusterId(Context context, ContextKey contextKey) {
        return context.getParallelLong(contextKey);
    }

    public McObCluster getMcObCluster(Context context, ContextKey contextKey) {
        Long obClusterId = getObClusterId(context, contextKey);
        String clusterName = context.get(ContextKey.CLUSTER_NAME);
        List<McObCluster> mcObClusters = McObOperationTaskUtils.getMcObClusters(context);
        // A cluster matches only if both its OB cluster id and its name equal the context values.
        // For example, id 5 with name "c1" does not match a cluster with id 5 named "c2". With no
        // match, a NotFoundException carries the name and id; if several match, findAny returns
        // any one of them.
        return mcObClusters.stream()
                .filter(mcObCluster -> mcObCluster.getObClusterId().equals(obClusterId) &&
                        mcObCluster.getObClusterName().equals(clusterName))
                .findAny().orElseThrow(() -> new NotFoundException(ErrorCodes.OB_CLUSTER_NAME_ID_NOT_FOUND,
                        new Object[] {clusterName, obClusterId}));
    }

    @Override
    public RemoteCallTaskRequest buildRemoteCallRequest(Context context) {
        McObCluster mcObCluster = getMcObCluster(context, getContextKeyOfObClusterIds());
        // This is put before customizeContext runs, so the copy made there already contains the
        // operating cluster id.
        context.put(ContextKey.MC_OPERATION_OPERATING_CLUSTER_ID, mcObCluster.getOcpObClusterId());
        Context remoteContext = new Context();
        customizeContext(context, remoteContext);
        // The caller id is stored in the context as text and parsed here.
        Long callerId = Long.valueOf(context.get(ContextKey.MC_OPERATION_REMOTE_CALL_CALLER_ID));
        Long executorId = mcObCluster.getOcpClusterId();
        context.put(ContextKey.MC_OPERATION_REMOTE_CALL_EXECUTOR_ID, executorId);
        TemplateElements templateElements = getTemplateElements(context);
        remoteContext.mergeWithOverrideLocalStrategy(context);
        return RemoteCallTaskRequest.builder()
                .callerId(callerId)
                .executorId(executorId)
                .requestType(RemoteCallRequestType.EXECUTE)
                .taskInfo(RemoteCallTaskInfo.builder()
                        .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                        .templateElements(templateElements)
                        .taskContext(remoteContext)
                        .build())
                .taskType(RemoteCallTaskType.TASK)
                .build();
    }

    @Override
    public boolean isSuccessful(String remoteCallUuid, Context controlContext, Context taskContext) {
        // Any status other than SUCCESSFUL, including ones that are still in progress, makes this
        // return false.
        RemoteCallStatus remoteCallStatus = remoteCallSender.getRemoteCallStatus(remoteCallUuid);
        return remoteCallStatus == RemoteCallStatus.SUCCESSFUL;
    }

    @Override
    public void executeAfterSuccess(String remoteCallUuid, Context controlContext, Context taskContext) {
        log.info(getName() + " successful");
    }

    @Override
    public void executeAfterFailure(String remoteCallUuid, Context controlContext, Context taskContext) {
        log.error(getName() + " failed!");
        // Throwing here fails the local task, and the exception carries the remote call uuid and
        // its task URL.
        throw new UnexpectedException(ErrorCodes.MC_OPERATION_REMOTE_CALL_FAILED,
                new Object[] {remoteCallUuid, getRemoteTaskUrl(remoteCallUuid)});
    }

    @Override
    public int getDefaultTimeout() {
        // Two hours, which is 7200 seconds.
        return (int) TimeUnit.HOURS.toSeconds(2);
    }
}
