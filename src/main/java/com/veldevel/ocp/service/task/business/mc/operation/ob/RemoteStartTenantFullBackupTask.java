/*
 * Asks a remote node to start a full backup of one tenant, then judges the outcome by the status
 * of the remote call. buildRemoteCallRequest packs an execute request whose template runs
 * StartTenantFullBackupTask and then WaitDagSuccessTask. Only the tenant id is carried into the
 * remote context. isSuccessful reads the call status by rpc uuid. The failure hook turns a failed
 * call into an exception, and the success hook does nothing.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallRequestType;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallStatus;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallTaskType;
import com.veldevel.ocp.core.mc.operation.model.BuildTemplateMode;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallTaskInfo;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallTaskRequest;
import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.ha.mc.AbstractRemoteTask;
import com.veldevel.ocp.service.task.business.WaitDagSuccessTask;

import java.util.Arrays;

public class RemoteStartTenantFullBackupTask extends AbstractRemoteTask {
    @Override
    public String getName() {
        return "Remote start tenant full backup";
    }

    @Override
    public RemoteCallTaskRequest buildRemoteCallRequest(Context taskContext) {
        // Both ids arrive in the context as strings. Long.valueOf throws NumberFormatException if
        // either key is missing or not numeric, so the request is never built without them.
        Long callerId = Long.valueOf(taskContext.get(ContextKey.MC_OPERATION_REMOTE_CALL_CALLER_ID));
        Long executorId = Long.valueOf(taskContext.get(ContextKey.MC_OPERATION_REMOTE_CALL_EXECUTOR_ID));
        // A fresh context is sent instead of the caller's, so the remote side sees only TENANT_ID
        // and every other local key stays local.
        Context remoteTaskContext = new Context();
        remoteTaskContext.put(ContextKey.TENANT_ID, taskContext.get(ContextKey.TENANT_ID));
        // The template elements run in list order. The backup is started first and stores its task
        // id under WAIT_TASK_INSTANCE_ID, and then WaitDagSuccessTask follows in the same remote
        // flow.
        return RemoteCallTaskRequest.builder()
                                    .callerId(callerId)
                                    .executorId(executorId)
                                    .requestType(RemoteCallRequestType.EXECUTE)
                                    .taskInfo(
                                            RemoteCallTaskInfo.builder()
                                                              .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                                                              .templateElements(
                                                                      TemplateElements.builder()
                                                                                      .name("Start tenant full backup")
                                                                                      .elements(
                                                                                              Arrays.asList(
                                                                                                      TemplateElement.builder()
                                                                                                                     .taskClassName(
                                                                                                                             StartTenantFullBackupTask.class.getName())
                                                                                                                     .build(),
                                                                                                      TemplateElement
                                                                                                              .builder()
                                                                                                              .taskClassName(
                                                                                                                      WaitDagSuccessTask.class
                                                                                                                              .getName())
                                                                                                              .build()
                                                                                              )
                                                                                      )
                                                                                      .build()
                                                              )
                                                              .taskContext(remoteTaskContext)
                                                              .build()
                                    )
                                    .taskType(RemoteCallTaskType.TASK)
                                    .build();
    }

    @Override
    public boolean isSuccessful(String rpcUuid, Context ctx, Context remoteCallRuntimeContext) {
        // Success means the sender reports exactly SUCCESSFUL for this rpc uuid. Any other status
        // yields false here, including one that is still in progress.
        return remoteCallSender.getRemoteCallStatus(rpcUuid) == RemoteCallStatus.SUCCESSFUL;
    }

    @Override
    public void executeAfterSuccess(String rpcUuid, Context ctx, Context remoteCallRuntimeContext) {

    }

    @Override
    public void executeAfterFailure(String rpcUuid, Context ctx, Context remoteCallRuntimeContext) {
        // The error carries both the rpc uuid and the remote task url, so the failed remote flow
        // can be found from the message.
        throw new UnexpectedException(ErrorCodes.MC_OPERATION_REMOTE_CALL_FAILED, rpcUuid, getRemoteTaskUrl(rpcUuid));
    }

    @Override
    public int getDefaultTimeout() {
        // 7 * 24 * 60 * 60 = 604800, the number of seconds in seven days, which leaves room for a
        // long full backup.
        return 7 * 24 * 60 * 60;
    }

    @Override
    public int getMaxWaitTimes() {
        // 7 * 24 * 60 = 10080, the number of minutes in seven days.
        return 7 * 24 * 60;
    }
}
