/*
 * Static helpers for multi-cluster operations. They look up McObCluster records through an
 * operation manager, build RemoteCallTaskRequest objects that wrap exactly one task class and its
 * task context, and send those requests to the OCP cluster that runs the work. Every updateRemote*
 * method and updatePrimaryClusterType follow the same path: get OcpClusterManager, take the
 * current OCP cluster id as the caller, build a sender from the leader's and the executor's
 * connect properties, and build a request that carries the sub-task instance id from the Context.
 * Each then sends the request, waits on the returned uuid and passes the outcome to
 * ExceptionUtils.unExpected. putUuidToContext and getUuidFromContext share a JSON map, kept in the
 * Context, from sub-task id to remote call uuid. The remaining helpers group ob cluster ids by
 * owning OCP cluster or collect the ob clusters related to an obproxy cluster.
 */
package com.veldevel.ocp.service.task.business.mc.operation.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterStatus;
import com.veldevel.ocp.core.constant.ob.cluster.ObClusterType;
import com.veldevel.ocp.core.constant.obproxy.ObproxyClusterLockStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.mc.OcpClusterManager;
import com.veldevel.ocp.core.mc.management.model.OcpCluster;
import com.veldevel.ocp.core.mc.operation.McObClusterOperationManager;
import com.veldevel.ocp.core.mc.operation.OcpMultiClusterOperationManagers;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallRequestType;
import com.veldevel.ocp.core.mc.operation.enums.RemoteCallTaskType;
import com.veldevel.ocp.core.mc.operation.model.BuildTemplateMode;
import com.veldevel.ocp.core.mc.operation.model.McObCluster;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallCommonRequest;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallTaskInfo;
import com.veldevel.ocp.core.mc.operation.model.RemoteCallTaskRequest;
import com.veldevel.ocp.core.mc.operation.model.TemplateElement;
import com.veldevel.ocp.core.mc.operation.model.TemplateElements;
import com.veldevel.ocp.core.mc.operation.sender.RemoteCallSender;
import com.veldevel.ocp.core.mc.operation.sender.RemoteCallSenderImpl;
import com.veldevel.ocp.core.metadb.repo.task.SubtaskLogRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.obops.cluster.model.ClusterInfo;
import com.veldevel.ocp.obproxyops.model.ProxyroRelationResource;
import com.veldevel.ocp.service.task.business.cluster.SyncAllClusterInfoTask;
import com.veldevel.ocp.service.task.business.cluster.UpdateObClusterRoleTask;
import com.veldevel.ocp.service.task.business.mc.operation.ob.local.McLocalChangeProxyroCredentialTask;
import com.veldevel.ocp.service.task.business.mc.operation.ob.local.McLocalUpdateObClusterStatusTask;
import com.veldevel.ocp.service.task.business.obproxy.ChangeObProxyroPasswdTask;
import com.veldevel.ocp.service.task.business.obproxy.ChangeOdpClientProxyroPasswdTask;
import com.veldevel.ocp.service.task.business.obproxy.ChangeOdpProxyroPasswdTask;
import com.veldevel.ocp.service.task.business.obproxy.ChangeProxroPasswdRecordTask;
import com.veldevel.ocp.service.task.business.obproxy.UpdateObProxyClusterLockStatusTask;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Holds only static methods and no fields, so every piece of state a call needs comes from its
 * arguments, the Context or beans looked up at call time.
 */
public class McOperationTaskHelper {

    /**
     * Resolves each id string against the leader's operation manager and keeps only the records
     * that exist. The result can therefore be shorter than obClusterIds, and an empty input list
     * gives an empty result. Matches keep the input order.
     */
    public static List<McObCluster> getLockMcObClusterList(String clusterName, List<String> obClusterIds) {
        McObClusterOperationManager clusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        List<McObCluster> mcObClusterList = Lists.newArrayList();
        obClusterIds.forEach(obClusterIdStr -> {
            // Ids arrive as strings, so an id that is not numeric throws NumberFormatException and
            // aborts the whole lookup.
            Long obClusterId = Long.parseLong(obClusterIdStr);
            McObCluster mcObCluster = clusterOperationManager.
                    getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
            // A missing cluster is skipped without an error, unlike getObClusterDistributeMap,
            // which dereferences every record it looks up.
            if (!Objects.isNull(mcObCluster)) {
                mcObClusterList.add(mcObCluster);
            }
        });
        return mcObClusterList;
    }

    /**
     * Changes the status of one ob cluster on whichever OCP cluster manages it. The record is
     * looked up on the leader and dereferenced without a null check, so the name and id pair must
     * exist. The remote task receives former and target, and former may be null (see
     * buildUpdateObClusterStatusRequest).
     */
    public static void updateRemoteClusterStatus(String clusterName, Long obClusterId, Context ctx,
                                                 ObClusterStatus former, ObClusterStatus target) {
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        McObCluster mcObCluster = mcObClusterOperationManager
                .getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
        // The record's owning OCP cluster becomes the executor, so the remote task runs where this
        // ob cluster is managed, not necessarily on the current node.
        Long executorId = mcObCluster.getOcpClusterId();
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallSender sender = getRemoteCallSender(executorId, ocpClusterManager);
        // The local sub-task instance id travels in the remote-call context, which links the
        // remote execution back to this sub-task.
        String subTaskId = ctx.get(ContextKey.SUB_TASK_INSTANCE_ID);
        // The request carries the record's getOcpObClusterId value, not the obClusterId used for
        // the lookup. It is wrapped in a one-element list because the builder takes several ids.
        RemoteCallCommonRequest request = buildUpdateObClusterStatusRequest(subTaskId,
                Collections.singletonList(mcObCluster.getOcpObClusterId()),
                currentOcpClusterId,
                executorId,
                former,
                target);

        // The send returns a uuid that identifies the remote call, and waitForSuccess blocks on
        // that uuid. Unlike updatePrimaryClusterType, this method does not store the uuid in the
        // Context.
        String uuid = sender.send(request);
        boolean success = sender.waitForSuccess(uuid);
        // The request is attached as detail, so the failure report shows which cluster and which
        // status change were involved.
        ExceptionUtils.unExpected(success, ErrorCodes.COMMON_UNEXPECTED,
                new Object[] {"failed to execute remote call task", request});
    }


    /**
     * Sets the lock status of an obproxy cluster remotely. The caller supplies the executor
     * directly, so no cluster record is looked up. former may be null, but target is required by
     * the builder.
     */
    public static void updateRemoteObProxyClusterLockStatus(Long obproxyClusterId,
                                                            Long executorId,
                                                            Context ctx,
                                                            ObproxyClusterLockStatus former,
                                                            ObproxyClusterLockStatus target) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallSender sender = getRemoteCallSender(executorId, ocpClusterManager);
        String subTaskId = ctx.get(ContextKey.SUB_TASK_INSTANCE_ID);
        RemoteCallCommonRequest request = buildUpdateObProxyClusterLockStatusRequest(subTaskId,
                obproxyClusterId,
                currentOcpClusterId,
                executorId,
                former,
                target);

        String uuid = sender.send(request);
        boolean success = sender.waitForSuccess(uuid);
        ExceptionUtils.unExpected(success, ErrorCodes.COMMON_UNEXPECTED,
                new Object[] {"failed to execute remote call task", request});
    }

    /**
     * Sends a proxyro password change for an obproxy cluster together with the ids of the clusters
     * involved, and blocks until the remote task reports back. The executor and payload come
     * entirely from the arguments.
     */
    public static void updateRemoteObProxyProxyroPasswd(Long obproxyClusterId,
                                                         Long executorId,
                                                         Context ctx,
                                                         List<Long> clusterIdList,
                                                         String password) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallSender sender = getRemoteCallSender(executorId, ocpClusterManager);
        String subTaskId = ctx.get(ContextKey.SUB_TASK_INSTANCE_ID);
        RemoteCallCommonRequest request = buildChangeObProxyProxyroPasswdRequest(subTaskId,
                obproxyClusterId,
                currentOcpClusterId,
                executorId,
                clusterIdList,
                password);

        String uuid = sender.send(request);
        boolean success = sender.waitForSuccess(uuid);
        ExceptionUtils.unExpected(success, ErrorCodes.COMMON_UNEXPECTED,
                new Object[] {"failed to execute remote call task", request});
    }

    /**
     * Same send-and-wait sequence as the other updateRemote* methods. The password and cluster id
     * go into the remote task context through buildChangeObProxyroPasswdRequest.
     */
    public static void updateRemoteObProxyroPasswd(Long clusterId,
                                                    Long executorId,
                                                    Context ctx,
                                                    String password) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallSender sender = getRemoteCallSender(executorId, ocpClusterManager);
        String subTaskId = ctx.get(ContextKey.SUB_TASK_INSTANCE_ID);
        RemoteCallCommonRequest request = buildChangeObProxyroPasswdRequest(subTaskId,
                clusterId,
                currentOcpClusterId,
                executorId,
                password);

        String uuid = sender.send(request);
        boolean success = sender.waitForSuccess(uuid);
        ExceptionUtils.unExpected(success, ErrorCodes.COMMON_UNEXPECTED,
                new Object[] {"failed to execute remote call task", request});
    }

    /**
     * Passes both the old and the new password so that the remote task receives the current value
     * alongside the replacement. clusterId is sent as a one-element list.
     */
    public static void updateRemoteOdpClientProxyroPasswd(Long clusterId,
                                                            Long executorId,
                                                            Context ctx,
                                                            String oldPasswd,
                                                            String newPasswd) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallSender sender = getRemoteCallSender(executorId, ocpClusterManager);
        String subTaskId = ctx.get(ContextKey.SUB_TASK_INSTANCE_ID);
        RemoteCallCommonRequest request = buildChangeOdpClientProxyroPasswdRequest(subTaskId,
                clusterId,
                currentOcpClusterId,
                executorId,
                oldPasswd,
                newPasswd);

        String uuid = sender.send(request);
        boolean success = sender.waitForSuccess(uuid);
        ExceptionUtils.unExpected(success, ErrorCodes.COMMON_UNEXPECTED,
                new Object[] {"failed to execute remote call task", request});
    }

    /**
     * Sends the proxyro credential update to the executor and waits for it. The request runs
     * McLocalChangeProxyroCredentialTask remotely.
     */
    public static void updateRemoteProxyroCredential(Long clusterId, Long executorId, Context ctx, String password) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallSender sender = getRemoteCallSender(executorId, ocpClusterManager);
        String subTaskId = ctx.get(ContextKey.SUB_TASK_INSTANCE_ID);
        RemoteCallCommonRequest request = buildUpdateProxyroCredentialRequest(subTaskId,
                clusterId,
                currentOcpClusterId,
                executorId,
                password);

        String uuid = sender.send(request);
        boolean success = sender.waitForSuccess(uuid);
        ExceptionUtils.unExpected(success, ErrorCodes.COMMON_UNEXPECTED,
                new Object[] {"failed to execute remote call task", request});
    }

    /**
     * Sends the password record update for an obproxy cluster and waits for it. The request runs
     * ChangeProxroPasswdRecordTask remotely.
     */
    public static void updateRemoteProxyroPasswdRecord(Long obproxyClusterId, Long executorId, Context ctx, String password) {
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallSender sender = getRemoteCallSender(executorId, ocpClusterManager);
        String subTaskId = ctx.get(ContextKey.SUB_TASK_INSTANCE_ID);
        RemoteCallCommonRequest request = buildUpdateProxyroPasswdRecordRequest(subTaskId,
                obproxyClusterId,
                currentOcpClusterId,
                executorId,
                password);

        String uuid = sender.send(request);
        boolean success = sender.waitForSuccess(uuid);
        ExceptionUtils.unExpected(success, ErrorCodes.COMMON_UNEXPECTED,
                new Object[] {"failed to execute remote call task", request});
    }

    /**
     * Records the remote call uuid under the current sub-task id inside a JSON map stored in the
     * Context. The whole map is read, updated and written back. Example: with sub-task id "42" and
     * a stored map {"17":"a"}, calling with uuid "u" stores {"17":"a","42":"u"}. A second call for
     * the same sub-task overwrites its earlier uuid.
     */
    public static void putUuidToContext(String uuid, Context context) {
        // Parsing and then re-stringifying the id normalises the key, for example "042" becomes
        // "42", so it matches the key getUuidFromContext builds. A non-numeric id throws here.
        Long subTaskId = Long.parseLong(context.get(ContextKey.SUB_TASK_INSTANCE_ID));
        String mapStr = context.get(ContextKey.MC_OPERATION_SUB_TASK_ID_REMOTE_CALL_UUID_MAP);
        Map<String, String> subTaskId2Uuid = null;
        // An absent or empty stored string skips parsing, and the null check that follows covers a
        // parse that yields null. Either way the method starts from a fresh map.
        if (StringUtils.isNotEmpty(mapStr)) {
            subTaskId2Uuid = MapUtils.toMap(mapStr, String.class, String.class);
        }
        if (Objects.isNull(subTaskId2Uuid)) {
            subTaskId2Uuid = new HashMap<>(1);
        }
        subTaskId2Uuid.put(String.valueOf(subTaskId), uuid);
        // The map is serialised back under the same key, which replaces the previous JSON value so
        // every earlier entry is preserved.
        context.put(ContextKey.MC_OPERATION_SUB_TASK_ID_REMOTE_CALL_UUID_MAP, JsonUtils.toJsonString(subTaskId2Uuid));
    }

    /**
     * Reads the uuid stored by putUuidToContext for the current sub-task. It returns null when no
     * map is stored, when the map is empty or when it has no entry for this sub-task. The key is
     * normalised the same way as on write.
     */
    public static String getUuidFromContext(Context context) {
        Long subTaskId = Long.parseLong(context.get(ContextKey.SUB_TASK_INSTANCE_ID));
        String mapStr = context.get(ContextKey.MC_OPERATION_SUB_TASK_ID_REMOTE_CALL_UUID_MAP);
        if (StringUtils.isEmpty(mapStr)) {
            return null;
        }
        Map<String, String> subTaskId2Uuid = MapUtils.toMap(mapStr, String.class, String.class);
        if (MapUtils.isEmpty(subTaskId2Uuid)) {
            return null;
        }
        return subTaskId2Uuid.get(String.valueOf(subTaskId));
    }

    /**
     * Builds the request that runs McLocalUpdateObClusterStatusTask remotely. The task context
     * holds the cluster ids and the statuses. The separate remote-call context holds only the
     * local sub-task id. target must be non-null because its name() is taken unconditionally.
     */
    public static RemoteCallCommonRequest buildUpdateObClusterStatusRequest(String subTaskId,
                                                                             List<Long> clusterIds,
                                                                             Long callerId,
                                                                             Long executorId,
                                                                             ObClusterStatus former,
                                                                             ObClusterStatus target) {
        Context taskContext = new Context();
        // Ids are stored as strings. For example, [5, 9] becomes ["5", "9"] under CLUSTER_IDS.
        taskContext.putList(ContextKey.CLUSTER_IDS,
                clusterIds.stream().map(String::valueOf).collect(Collectors.toList()));
        // former is optional. When it is null, FORMER_CLUSTER_STATUS is left out of the task
        // context.
        if (Objects.nonNull(former)) {
            taskContext.put(ContextKey.FORMER_CLUSTER_STATUS, former.name());
        }
        taskContext.put(ContextKey.TARGET_CLUSTER_STATUS, target.name());
        // Kept apart from taskContext: this context describes the remote call itself and goes to
        // .context(), while taskContext goes inside taskInfo.
        Context remoteCallContext = new Context();
        remoteCallContext.put(ContextKey.MC_OPERATION_LOCAL_SUB_TASK_ID, subTaskId);
        return RemoteCallTaskRequest.builder()
                .context(remoteCallContext)
                .callerId(callerId)
                .executorId(executorId)
                .requestType(RemoteCallRequestType.EXECUTE)
                .taskInfo(RemoteCallTaskInfo.builder()
                        .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                        .templateElements(TemplateElements.builder()
                                .name("Update Remote Ob Cluster Status")
                                .elements(Collections.singletonList(
                                        TemplateElement.builder()
                                                .taskClassName(McLocalUpdateObClusterStatusTask.class.getName())
                                                .build()))
                                .build())
                        .taskContext(taskContext)
                        .build())
                /*
                 * not remote execute sub task
                 */
                .taskType(RemoteCallTaskType.TASK)
                .build();
    }

    /**
     * Builds the request that runs UpdateObProxyClusterLockStatusTask remotely. The obproxy
     * cluster id goes under OBPROXY_CLUSTER_ID. The former lock status is written only when it is
     * non-null, and target is always written, so target must not be null.
     */
    public static RemoteCallCommonRequest buildUpdateObProxyClusterLockStatusRequest(String subTaskId,
                                                                                     Long obproxyClusterId,
                                                                                     Long callerId,
                                                                                     Long executorId,
                                                                                     ObproxyClusterLockStatus former,
                                                                                     ObproxyClusterLockStatus target) {
        Context taskContext = new Context();
        taskContext.put(ContextKey.OBPROXY_CLUSTER_ID, obproxyClusterId);
        if (Objects.nonNull(former)) {
            taskContext.put(ContextKey.FORMER_OBPROXY_CLUSTER_STATUS, former.name());
        }
        taskContext.put(ContextKey.TARGET_OBPROXY_CLUSTER_STATUS, target.name());
        Context remoteCallContext = new Context();
        remoteCallContext.put(ContextKey.MC_OPERATION_LOCAL_SUB_TASK_ID, subTaskId);
        return RemoteCallTaskRequest.builder()
                .context(remoteCallContext)
                .callerId(callerId)
                .executorId(executorId)
                .requestType(RemoteCallRequestType.EXECUTE)
                .taskInfo(RemoteCallTaskInfo.builder()
                        .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                        .templateElements(TemplateElements.builder()
                                .name("Update Remote ObProxy Cluster Status")
                                .elements(Collections.singletonList(
                                        TemplateElement.builder()
                                                .taskClassName(UpdateObProxyClusterLockStatusTask.class.getName())
                                                .build()))
                                .build())
                        .taskContext(taskContext)
                        .build())
                .taskType(RemoteCallTaskType.TASK)
                .build();
    }

    /**
     * Builds the request that runs ChangeOdpProxyroPasswdTask remotely. The obproxy cluster id,
     * the new password and the related cluster ids all go into the task context, with the ids
     * stored as a long list.
     */
    public static RemoteCallCommonRequest buildChangeObProxyProxyroPasswdRequest(String subTaskId,
                                                                                  Long obproxyClusterId,
                                                                                  Long callerId,
                                                                                  Long executorId,
                                                                                  List<Long> clusterIdList,
                                                                                  String password) {
        Context taskContext = new Context();
        taskContext.put(ContextKey.OBPROXY_CLUSTER_ID, obproxyClusterId);
        taskContext.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, password);
        taskContext.putLongList(ContextKey.CLUSTER_IDS, clusterIdList);

        Context remoteCallContext = new Context();
        remoteCallContext.put(ContextKey.MC_OPERATION_LOCAL_SUB_TASK_ID, subTaskId);
        return RemoteCallTaskRequest.builder()
                .context(remoteCallContext)
                .callerId(callerId)
                .executorId(executorId)
                .requestType(RemoteCallRequestType.EXECUTE)
                .taskInfo(RemoteCallTaskInfo.builder()
                        .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                        .templateElements(TemplateElements.builder()
                                .name("Update Remote ObProxy Cluster Proxyro Password")
                                .elements(Collections.singletonList(
                                        TemplateElement.builder()
                                                .taskClassName(ChangeOdpProxyroPasswdTask.class.getName())
                                                .build()))
                                .build())
                        .taskContext(taskContext)
                        .build())
                /*
                 * not remote execute sub task
                 */
                .taskType(RemoteCallTaskType.TASK)
                .build();
    }

    /**
     * Builds the request that runs ChangeObProxyroPasswdTask remotely. It needs only the cluster
     * id and the new password.
     */
    public static RemoteCallCommonRequest buildChangeObProxyroPasswdRequest(String subTaskId,
                                                                             Long obproxyClusterId,
                                                                             Long callerId,
                                                                             Long executorId,
                                                                             String password) {
        Context taskContext = new Context();
        // The obproxyClusterId argument is stored under CLUSTER_ID here, not under
        // OBPROXY_CLUSTER_ID as in the neighbouring obproxy builders.
        taskContext.put(ContextKey.CLUSTER_ID, obproxyClusterId);
        taskContext.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, password);

        Context remoteCallContext = new Context();
        remoteCallContext.put(ContextKey.MC_OPERATION_LOCAL_SUB_TASK_ID, subTaskId);
        return RemoteCallTaskRequest.builder()
                .context(remoteCallContext)
                .callerId(callerId)
                .executorId(executorId)
                .requestType(RemoteCallRequestType.EXECUTE)
                .taskInfo(RemoteCallTaskInfo.builder()
                        .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                        .templateElements(TemplateElements.builder()
                                .name("Update Remote ObProxy Cluster Proxyro Password")
                                .elements(Collections.singletonList(
                                        TemplateElement.builder()
                                                .taskClassName(ChangeObProxyroPasswdTask.class.getName())
                                                .build()))
                                .build())
                        .taskContext(taskContext)
                        .build())
                /*
                 * not remote execute sub task
                 */
                .taskType(RemoteCallTaskType.TASK)
                .build();
    }

    /**
     * Builds the request that runs ChangeOdpClientProxyroPasswdTask remotely. The single clusterId
     * is stored as a one-element long list under UPDATE_PROXYRO_CLUSTER_IDS.
     */
    public static RemoteCallCommonRequest buildChangeOdpClientProxyroPasswdRequest(String subTaskId,
                                                                            Long clusterId,
                                                                            Long callerId,
                                                                            Long executorId,
                                                                            String oldPasswd,
                                                                            String newPasswd) {
        Context taskContext = new Context();
        taskContext.putLongList(ContextKey.UPDATE_PROXYRO_CLUSTER_IDS, Collections.singletonList(clusterId));
        // The old password goes under OBPROXY_PROXYRO_CURRENT_PASSWORD and the new one under
        // OBPROXY_PROXYRO_PASSWORD, the key the other password builders use for the new value.
        taskContext.put(ContextKey.OBPROXY_PROXYRO_CURRENT_PASSWORD, oldPasswd);
        taskContext.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, newPasswd);

        Context remoteCallContext = new Context();
        remoteCallContext.put(ContextKey.MC_OPERATION_LOCAL_SUB_TASK_ID, subTaskId);
        return RemoteCallTaskRequest.builder()
                .context(remoteCallContext)
                .callerId(callerId)
                .executorId(executorId)
                .requestType(RemoteCallRequestType.EXECUTE)
                .taskInfo(RemoteCallTaskInfo.builder()
                        .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                        .templateElements(TemplateElements.builder()
                                .name("Update Remote Odp Client Proxyro Password")
                                .elements(Collections.singletonList(
                                        TemplateElement.builder()
                                                .taskClassName(ChangeOdpClientProxyroPasswdTask.class.getName())
                                                .build()))
                                .build())
                        .taskContext(taskContext)
                        .build())
                /*
                 * not remote execute sub task
                 */
                .taskType(RemoteCallTaskType.TASK)
                .build();
    }

    /**
     * Builds the request that runs McLocalChangeProxyroCredentialTask remotely, with the cluster
     * id under CLUSTER_ID and the password under OBPROXY_PROXYRO_PASSWORD.
     */
    public static RemoteCallCommonRequest buildUpdateProxyroCredentialRequest(String subTaskId,
                                                                            Long clusterId,
                                                                            Long callerId,
                                                                            Long executorId,
                                                                            String password) {
        Context taskContext = new Context();
        taskContext.put(ContextKey.CLUSTER_ID, clusterId);
        taskContext.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, password);
        Context remoteCallContext = new Context();
        remoteCallContext.put(ContextKey.MC_OPERATION_LOCAL_SUB_TASK_ID, subTaskId);
        return RemoteCallTaskRequest.builder()
                .context(remoteCallContext)
                .callerId(callerId)
                .executorId(executorId)
                .requestType(RemoteCallRequestType.EXECUTE)
                .taskInfo(RemoteCallTaskInfo.builder()
                        .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                        .templateElements(TemplateElements.builder()
                                .name("Update Remote  Proxyro Credential")
                                .elements(Collections.singletonList(
                                        TemplateElement.builder()
                                                .taskClassName(McLocalChangeProxyroCredentialTask.class.getName())
                                                .build()))
                                .build())
                        .taskContext(taskContext)
                        .build())
                /*
                 * not remote execute sub task
                 */
                .taskType(RemoteCallTaskType.TASK)
                .build();
    }

    /**
     * Builds the request that runs ChangeProxroPasswdRecordTask remotely, with the obproxy cluster
     * id under OBPROXY_CLUSTER_ID and the password under OBPROXY_PROXYRO_PASSWORD.
     */
    public static RemoteCallCommonRequest buildUpdateProxyroPasswdRecordRequest(String subTaskId,
                                                                             Long obproxyClusterId,
                                                                             Long callerId,
                                                                             Long executorId,
                                                                             String password) {
        Context taskContext = new Context();
        taskContext.put(ContextKey.OBPROXY_CLUSTER_ID, obproxyClusterId);
        taskContext.put(ContextKey.OBPROXY_PROXYRO_PASSWORD, password);

        Context remoteCallContext = new Context();
        remoteCallContext.put(ContextKey.MC_OPERATION_LOCAL_SUB_TASK_ID, subTaskId);
        return RemoteCallTaskRequest.builder()
                .context(remoteCallContext)
                .callerId(callerId)
                .executorId(executorId)
                .requestType(RemoteCallRequestType.EXECUTE)
                .taskInfo(RemoteCallTaskInfo.builder()
                        .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                        .templateElements(TemplateElements.builder()
                                .name("Update Remote ObProxy Cluster Proxyro Password Record")
                                .elements(Collections.singletonList(
                                        TemplateElement.builder()
                                                .taskClassName(ChangeProxroPasswdRecordTask.class.getName())
                                                .build()))
                                .build())
                        .taskContext(taskContext)
                        .build())
                .taskType(RemoteCallTaskType.TASK)
                .build();
    }


    /**
     * Changes the type of the primary ob cluster on a remote OCP cluster. The cluster name, the
     * primary ob cluster id and the executor id all come from the Context. The two ids are parsed
     * with Long.parseLong, so they must be present and numeric. The primary record is dereferenced
     * without a null check.
     */
    public static void updatePrimaryClusterType(Context ctx, ObClusterType former, ObClusterType target) {
        String clusterName = ctx.get(ContextKey.CLUSTER_NAME);
        Long primaryObClusterId = Long.parseLong(ctx.get(ContextKey.PRIMARY_OB_CLUSTER_ID));
        McObClusterOperationManager mcObClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        McObCluster primary = mcObClusterOperationManager
                .getMcObClusterByNameAndObClusterId(clusterName, primaryObClusterId);
        // Unlike updateRemoteClusterStatus, the executor comes from the Context rather than from
        // the record's owning OCP cluster.
        Long executorId = Long.parseLong(ctx.get(ContextKey.MC_OPERATION_REMOTE_CALL_EXECUTOR_ID));
        OcpClusterManager ocpClusterManager = BeanUtils.getBean(OcpClusterManager.class);
        Long currentOcpClusterId = ocpClusterManager.getCurrentOcpClusterId();
        RemoteCallSender sender = getRemoteCallSender(executorId, ocpClusterManager);
        String subTaskId = ctx.get(ContextKey.SUB_TASK_INSTANCE_ID);
        // primary
        RemoteCallCommonRequest request = buildUpdateObClusterTypeRequest(subTaskId,
                primary.getOcpObClusterId(), currentOcpClusterId, executorId, former, target);
        // The uuid is stored in the Context before the wait, so it is already recorded while
        // waiting and stays there if the wait does not succeed.
        String updateRoleUuid = sender.send(request);
        // put map uuid
        putUuidToContext(updateRoleUuid, ctx);
        boolean success = sender.waitForSuccess(updateRoleUuid);
        ExceptionUtils.unExpected(success, ErrorCodes.COMMON_UNEXPECTED,
                new Object[] {"failed to execute remote call task", request});
    }

    /**
     * Builds the request that runs UpdateObClusterRoleTask remotely. Both former and target are
     * required because name() is taken on each without a null check.
     */
    public static RemoteCallCommonRequest buildUpdateObClusterTypeRequest(String subTaskId,
                                                                           Long clusterId,
                                                                           Long callerId,
                                                                           Long executorId,
                                                                           ObClusterType former,
                                                                           ObClusterType target) {
        Context taskContext = new Context();
        // The id is stored as a string, so a null clusterId would be written as the text "null".
        taskContext.put(ContextKey.CLUSTER_ID, String.valueOf(clusterId));
        taskContext.put(ContextKey.FORMER_CLUSTER_TYPE, former.name());
        taskContext.put(ContextKey.TARGET_CLUSTER_TYPE, target.name());
        Context remoteCallContext = new Context();
        remoteCallContext.put(ContextKey.MC_OPERATION_LOCAL_SUB_TASK_ID, subTaskId);
        return RemoteCallTaskRequest.builder()
                .context(remoteCallContext)
                .callerId(callerId)
                .executorId(executorId)
                .requestType(RemoteCallRequestType.EXECUTE)
                .taskInfo(RemoteCallTaskInfo.builder()
                        .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                        .templateElements(TemplateElements.builder()
                                .name("Update Remote Ob Cluster Role")
                                .elements(Collections.singletonList(
                                        TemplateElement.builder()
                                                .taskClassName(UpdateObClusterRoleTask.class.getName())
                                                .build()))
                                .build())
                        .taskContext(taskContext)
                        .build())
                /*
                 * not remote execute sub task
                 */
                .taskType(RemoteCallTaskType.TASK)
                .build();
    }

    /**
     * Builds a request that runs SyncAllClusterInfoTask on the executor with an empty task
     * context. Only the local sub-task id is carried, in the remote-call context. No method in
     * this class calls it.
     */
    public static RemoteCallCommonRequest buildSyncObClusterRequest(String subTaskId, Long callerId, Long executorId) {
        Context taskContext = new Context();
        Context remoteCallContext = new Context();
        remoteCallContext.put(ContextKey.MC_OPERATION_LOCAL_SUB_TASK_ID, subTaskId);
        return RemoteCallTaskRequest.builder()
                .context(remoteCallContext)
                .callerId(callerId)
                .executorId(executorId)
                .requestType(RemoteCallRequestType.EXECUTE)
                .taskInfo(RemoteCallTaskInfo.builder()
                        .mode(BuildTemplateMode.MODE_TEMPLATE_ELEMENTS)
                        .templateElements(TemplateElements.builder()
                                .name("Mc Sync Remote Ob Cluster")
                                .elements(Collections.singletonList(
                                        TemplateElement.builder()
                                                .taskClassName(SyncAllClusterInfoTask.class.getName())
                                                .build()))
                                .build())
                        .taskContext(taskContext)
                        .build())
                /*
                 * not remote execute sub task
                 */
                .taskType(RemoteCallTaskType.TASK)
                .build();
    }

    /**
     * Creates a new sender for each call from the leader's connect properties (passed first) and
     * the executor's connect properties (passed second), plus the sub-task log repository bean.
     * The leader is looked up fresh on every call.
     */
    public static RemoteCallSender getRemoteCallSender(Long executorId,
                                                         OcpClusterManager ocpClusterManager) {
        OcpCluster executor = ocpClusterManager.getOcpCluster(executorId);
        OcpCluster leader = ocpClusterManager.getLeaderOcpCluster();
        SubtaskLogRepository subtaskLogRepository = BeanUtils.getBean(SubtaskLogRepository.class);
        return new RemoteCallSenderImpl(leader.getConnectProperties(),
                executor.getConnectProperties(),
                subtaskLogRepository);
    }

    /**
     * Groups ob clusters by the OCP cluster that manages them. Example: if ids 1 and 3 belong to
     * OCP cluster 10 and id 2 to OCP cluster 20, the result maps 10 to the ocpObClusterIds of 1
     * and 3, and 20 to the ocpObClusterId of 2.
     */
    public static Map<Long, List<Long>> getObClusterDistributeMap(String clusterName,
                                                                   List<Long> obClusterIds) {
        Map<Long, List<Long>> distributeMap = Maps.newHashMap();
        McObClusterOperationManager obClusterOperationManager =
                OcpMultiClusterOperationManagers.getLeaderMcObClusterOperationManager();
        List<McObCluster> mcObClusters = obClusterIds.stream()
                .map(obClusterId -> getMcObCluster(obClusterOperationManager, clusterName, obClusterId))
                .collect(Collectors.toList());
        // Each list keeps input order, but key order is unspecified because the map is a HashMap.
        // A missing record has no null filter and fails when its owning OCP cluster id is read.
        mcObClusters.forEach(mcObCluster -> distributeMap
                .computeIfAbsent(mcObCluster.getOcpClusterId(), o -> Lists.newArrayList())
                .add(mcObCluster.getOcpObClusterId()));
        return distributeMap;
    }
    /**
     * Collects the McObCluster records for every ob cluster listed in the proxyro relations of the
     * given obproxy cluster, in that list's order. Lookups use the prefer-leader manager, not the
     * leader-only one used elsewhere in this class.
     */
    public static List<McObCluster> getAllRelatedObCluster(Long obproxyClusterId) {
        ProxyroRelationResource proxyroRelations = Beans.obproxyOperationService()
                .getProxyroRelations(obproxyClusterId);
        List<ClusterInfo> obClusterList = proxyroRelations.getObClusterList();
        McObClusterOperationManager obClusterOperationManager =
                OcpMultiClusterOperationManagers.getMcObClusterOperationManagerPreferLeader();
        List<McObCluster> mcObClusterList = Lists.newArrayList();
        // Every lookup result is added without a null check, so the returned list has one entry
        // per related cluster and can contain nulls.
        obClusterList.forEach(cluster -> mcObClusterList.add(obClusterOperationManager
                .getMcObClusterByNameAndObClusterId(cluster.getName(), cluster.getObClusterId())));
        return mcObClusterList;
    }

    /**
     * Single-lookup wrapper used by the stream in getObClusterDistributeMap, so the shared manager
     * and cluster name are passed in rather than captured.
     */
    private static McObCluster getMcObCluster(McObClusterOperationManager obClusterOperationManager,
                                              String clusterName,
                                              Long obClusterId) {
        return obClusterOperationManager
                .getMcObClusterByNameAndObClusterId(clusterName, obClusterId);
    }
}
