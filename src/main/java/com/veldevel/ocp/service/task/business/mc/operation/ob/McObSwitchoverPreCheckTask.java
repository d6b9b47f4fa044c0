/*
 * Checks that no backup task is running on the primary cluster before a switchover. The primary's
 * record comes from the leader manager. When its OCP cluster is connectable, the check runs there
 * as a remote-call task. Otherwise the primary cluster is queried directly, and only for versions
 * after 2.2.60. Any check that finds a running task raises
 * OB_CLUSTER_SWITCHOVER_RUNNING_BACKUP_TASK_EXISTS and stops the switchover.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob;

import com.veldevel.backup.core.obsdk.model.ObDataBackupTask;
import com.veldevel.backup.core.obsdk.model.ObLogBackupTask;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallRequestType;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallTaskType;
import com.veldevel.ocp.core.mc.operation.model.BuildTemplateMode;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallTaskInfo;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallTaskRequest;
import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.mc.operation.sender.RemoteCallSender;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.ha.mc.McObClusterOperatorFactory;
import com.veldevel.ocp.obops.cluster.constants.ObBackupTaskType;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.util.ObSdkUtils;
import com.veldevel.ocp.service.task.business.mc.operation.helper.McOperationTaskHelper;
import com.veldevel.ocp.service.task.business.mc.operation.ob.local.McCheckNotExistsRunningBackupTask;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McObSwitchoverPreCheckTask implements Subtask {

    @Override
    public String getName() {
        return "Mc ob switchover pre-check";
    }

    @Override
    public int getDefaultTimeout() {
        // Five minutes, expressed as 300 seconds. This also covers waiting on the remote call's
        // reply.
        return 5 * 60;
    }

    @Override
    public Context run(Context ctx) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        // get primary ob cluster
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME);
        Long primaryObClusterId = Long.parseLong(ctx.get(ContextKey.PRIMARY_OB_CLUSTER_ID));
        McObClusterOperationManager mcObClusterOperationManager =
            OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        McObCluster primary = mcObClusterOperationManager.getMcObClusterByNameAndObClusterId(clusterName,
            primaryObClusterId);
        // check there is no running backup task on the primary ocp cluster
        OcpCluster ocpCluster = ocpClusterManager.getOcpCluster(primary.getOcpClusterId());
        // Connectability decides which of the two check paths runs.
        if (ocpCluster.connectable()) {
            this.checkBackupTaskFromRemoteOcp(ctx, ocpClusterManager, primary);
        } else {
            // in case the remote ocp cluster is offline or can't be connected
            log.warn("[McObSwitchoverPreCheckTask]: ocp cluster where the primary mc ob is located can't be connected,"
                    + " ocp cluster id:{}", primary.getOcpClusterId());
            McObClusterOperatorFactory mcObClusterOperatorFactory = BeanUtils.getBean(McObClusterOperatorFactory.class);
            // The operator connects to the primary cluster by its name and cluster id, without
            // passing through its OCP.
            ObOperator obOperator = mcObClusterOperatorFactory.createObOperator(primary.getObClusterName(),
                primary.getObClusterId());
            String version = obOperator.cluster().getObVersion();
            // For version 2.2.60 or earlier, neither backup query runs and the pre-check passes.
            if (ObSdkUtils.versionAfter(version, "2.2.60")) {
                // running backup tasks are only checked for cluster versions after 2.2.60
                this.checkBackupTaskFromObCuster(obOperator.cluster());
            }
        }
        return ctx;
    }

    /**
     * Queries running data backups first, then log backups. It fails on the first kind found,
     * naming that kind in the error.
     */
    private void checkBackupTaskFromObCuster(ClusterOperator operator) {
        log.info("[McObSwitchoverPreCheckTask]:begin check backup task from ob cluster");
        List<ObDataBackupTask> obDataBackupTasks = operator.listRunningDataBackupTasks();
        // The count must be zero. A non-zero count fails here, before the log-backup query is
        // made.
        long count = obDataBackupTasks.stream().count();
        ExceptionUtils.unExpected(count == 0, ErrorCodes.OB_CLUSTER_SWITCHOVER_RUNNING_BACKUP_TASK_EXISTS,
            ObBackupTaskType.DATA_BACKUP);
        List<ObLogBackupTask> obLogBackupTasks = operator.listRunningLogBackupTasks();
        count = obLogBackupTasks.stream().count();
        ExceptionUtils.unExpected(count == 0, ErrorCodes.OB_CLUSTER_SWITCHOVER_RUNNING_BACKUP_TASK_EXISTS,
            ObBackupTaskType.LOG_BACKUP);
        log.info("[McObSwitchoverPreCheckTask]:success to check backup task from ob cluster");
    }

    private void checkBackupTaskFromRemoteOcp(Context ctx, OcpClusterManager ocpClusterManager, McObCluster primary) {
        // Long.valueOf throws NumberFormatException if the executor id is absent from the context.
        Long executorId = Long.valueOf(ctx.get(ContextKey.MC_OPERATION_REMOTE_CALL_EXECUTOR_ID));
        // id of the current sub-task instance
        String subTaskId = ctx.get(ContextKey.SUB_TASK_INSTANCE_ID);
        // The current OCP cluster id is sent as the caller so the executor knows where the request
        // came from.
        Long callerId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallSender remoteCallSender = McOperationTaskHelper.getRemoteCallSender(executorId, ocpClusterManager);
        // The primary's OCP-side cluster id is passed, not its cluster id in the multi-cluster
        // record. It becomes the remote task's CLUSTER_ID.
        RemoteCallTaskRequest request = buildRemoteCallRequest(subTaskId, primary.getOcpObClusterId(), callerId,
            executorId);
        // send returns a uuid. get then uses that uuid to fetch the remote task's Boolean result.
        String uuid = remoteCallSender.send(request);
        Optional<Boolean> noBackupTask = remoteCallSender.get(uuid, Boolean.class);
        // An empty result means the remote task gave no answer, which is reported as
        // COMMON_UNEXPECTED with the request attached.
        ExceptionUtils.unExpected(noBackupTask.isPresent(), ErrorCodes.COMMON_UNEXPECTED,
            "failed to execute remote call task", request);
        assert noBackupTask.isPresent();
        // A false result from the remote task means a running backup task exists there.
        ExceptionUtils.unExpected(noBackupTask.get(), ErrorCodes.OB_CLUSTER_SWITCHOVER_RUNNING_BACKUP_TASK_EXISTS);
    }

    /**
     * Builds two separate contexts. The task context gives the remote task its CLUSTER_ID. The
     * remote-call context carries this sub-task's instance id as MC_OPERATION_LOCAL_SUB_TASK_ID.
     */
    private RemoteCallTaskRequest buildRemoteCallRequest(String subTaskId, Long clusterId, Long callerId,
        Long executorId) {

        Context taskContext = new Context();
        taskContext.put(ContextKey.CLUSTER_ID, String.valueOf(clusterId));

        Context remoteCallContext = new Context();
        remoteCallContext.put(ContextKey.MC_OPERATION_LOCAL_SUB_TASK_ID, subTaskId);

        // The request asks the executor to EXECUTE a TASK built from a template holding exactly
        // one element, McCheckNotExistsRunningBackupTask.
        return RemoteCallTaskRequest.builder()
            .context(remoteCallContext)
            .callerId(callerId)
            .executorId(executorId)
            .requestType(RemoteCallRequestType.EXECUTE)
            .taskInfo(RemoteCallTaskInfo.builder()
                .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                .templateElements(TemplateElements.builder()
                    .name("Check Not Exists Running Backup Task")
                    .elements(Collections.singletonList(TemplateElement.builder()
                        .taskClassName(McCheckNotExistsRunningBackupTask.class.getName())
                        .build()))
                    .build())
                .taskContext(taskContext)
                .build())
            .taskType(RemoteCallTaskType.TASK)
            .build();
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}

}
