/*
 * Turns finished operation tasks and other operation events into alarms. infoAfterTaskTerminate
 * reads a terminated task and its argument context and looks up names for the cluster, proxy
 * cluster, tenant, log service cluster, binlog service and host. When a lookup fails it falls back
 * to context values or "#NOT_FOUND#" markers, fills a CreateAlarmParams and passes it to
 * infoOperationResult. That method converts the params into labels, alarmType picks the alarm type
 * by a fixed priority, and createAlarm submits it through OcpAlarmService. statusCheckFailed and
 * sendAutoReplaceArbitrationAlarm build their labels directly for fixed alarm types, and no state
 * is kept between calls.
 */
package com.veldevel.ocp.service.operation;

import com.veldevel.ocp.alarm.OcpAlarmService;
import com.veldevel.ocp.alarm.constants.AlarmConstants;
import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.alarm.model.OcpLabels;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.exception.UnexpectedException;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.HostRepository;
import com.veldevel.ocp.core.metadb.repo.logservice.entity.LogServiceClusterEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterOverview;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObTenantEntity;
import com.veldevel.ocp.core.metadb.repo.obproxy.entity.ObproxyClusterEntity;
import com.veldevel.ocp.core.metadb.repo.task.model.TaskInstanceOverview;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.common.OperationScope;
import com.veldevel.ocp.core.task.common.TaskOperation;
import com.veldevel.ocp.core.task.engine.constants.TaskState;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.logservice.LogServiceDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.tenant.TenantDaoManager;
import com.veldevel.ocp.service.obproxy.ObproxyDaoManager;
import com.veldevel.ocp.service.operation.model.CreateAlarmParams;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Validate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OperationAlarmService {

    /**
     * Alarm type names chosen by alarmType when the params carry no explicit type; host_operation
     * is the final fallback.
     */
    private static final String ALARM_TYPE_HOST_OPERATION = "host_operation";
    private static final String ALARM_TYPE_OBPROXY_CLUSTER_OPERATION = "obproxy_cluster_operation";
    private static final String ALARM_TYPE_OBPROXY_HOST_OPERATION = "obproxy_host_operation";
    private static final String ALARM_TYPE_CLUSTER_OPERATION_INFO = "ob_cluster_operation_info";
    private static final String ALARM_TYPE_OB_HOST_OPERATION = "ob_host_operation";
    private static final String ALARM_TYPE_TENANT_OPERATION_INFO = "ob_tenant_operation_info";
    private static final String ALARM_TYPE_CLUSTER_CHECK_FAILED = "ob_cluster_status_check_failed";

    /* OCS */
    private static final String ALARM_TYPE_BINLOG_HOST_OPERATION = "binlog_host_operation";
    private static final String ALARM_TYPE_BINLOG_INSTANCE_OPERATION_INFO = "binlog_instance_operation_info";
    private static final String ALARM_TYPE_BINLOG_CLUSTER_OPERATION_INFO = "binlog_cluster_operation_info";

    /* 日志租户 */
    private static final String ALARM_TYPE_LOGSERVICE_HOST_OPERATION = "logservice_host_operation";
    private static final String ALARM_TYPE_LOGSERVICE_CLUSTER_OPERATION_INFO = "logservice_cluster_operation_info";

    /**
     * Used only by sendAutoReplaceArbitrationAlarm, never by the priority chain in alarmType.
     */
    private static final String ALARM_TYPE_ARBITRATION_AUTO_REPLACE_OPERATION_INFO =
        "arbitration_auto_replace_operation_info";
    /**
     * Values of the operation_result label, picked from the params' successful flag.
     */
    private static final String RESULT_SUCCESS = "SUCCESS";
    private static final String RESULT_FAILED = "FAILED";

    @Autowired
    private OcpAlarmService ocpAlarmService;

    @Autowired
    private ClusterDaoManager clusterDaoManager;

    @Autowired
    private TenantDaoManager tenantDaoManager;

    @Autowired
    private ObproxyDaoManager obproxyDaoManager;

    @Autowired
    private HostRepository hostRepository;

    @Autowired
    private LogServiceDaoManager logServiceDaoManager;

    /**
     * Returns without an alarm when the state is null or not terminal, when NO_ALARM is true, or
     * when no entity reference was found at all. Most lookup failures are absorbed and recorded as
     * "tips" in the failed reason instead of stopping the alarm.
     */
    public void infoAfterTaskTerminate(TaskInstanceOverview task) {
        Validate.notNull(task, "dagInstanceEntity is null");
        TaskState state = task.getState();
        if (Objects.isNull(state)) {
            return;
        }
        if (!state.isTerminateState()) {
            return;
        }
        // Boolean.parseBoolean gives false for a missing or non-"true" value, so the alarm is only
        // suppressed by an explicit true.
        if (Boolean.parseBoolean(task.getArgument().get(ContextKey.NO_ALARM))) {
            // 如果是 noAlarm 不发
            return;
        }
        Long clusterId = task.getClusterId();
        CreateAlarmParams params = new CreateAlarmParams();
        params.setTaskId(task.getId());
        // Rollback tasks get the operation value prepended, so a task named N becomes "<rollback
        // value> N"; other operations use the task name alone.
        params.setOperationName(
            task.getOperation().equals(TaskOperation.ROLLBACK) ? String.format("%s %s",
                task.getOperation().getValue(),
                task.getName()) : task.getName());
        params.setOperator(task.getCreator());
        boolean successful = TaskState.SUCCESSFUL.equals(state);
        params.setSuccessful(successful);
        // The failed reason doubles as the result text for the task_result label, and later steps
        // append hints to it, e.g. "task execute failed, tips:ob cluster not found".
        if (!successful) {
            params.setFailedReason("task execute failed");
        } else {
            params.setFailedReason("success");
        }
        String alarmType = task.getArgument().get(ContextKey.ALARM_TYPE);
        // An explicit alarm type is used only when it matches the outcome: a failed task flagged
        // ALARM_FOR_FAIL=true, or a successful task without that flag set to true. Otherwise the
        // type stays unset and alarmType derives one from the filled fields.
        if (StringUtils.isNotEmpty(alarmType) &&
            ((!successful && task.getArgument().contains(ContextKey.ALARM_FOR_FAIL) && task.getArgument().getBoolean(ContextKey.ALARM_FOR_FAIL))
                ||
                (successful && (!task.getArgument().contains(ContextKey.ALARM_FOR_FAIL) || !task.getArgument().getBoolean(ContextKey.ALARM_FOR_FAIL))))) {
            params.setAlarmType(alarmType);
        }
        String zoneName = task.getArgument().get(ContextKey.ZONE_NAME);
        params.setZoneName(zoneName);
        // The tenant and host branches below treat a null scope as matching, so an unscoped task
        // may get both tenant and host labels.
        OperationScope scope = OperationScope.fromValue(task.getArgument().get(ContextKey.OPERATION_SCOPE));
        params.setScope(scope);
        if (Objects.nonNull(clusterId)) {
            try {
                ObClusterOverview obClusterOverview = this.clusterDaoManager.nullSafeGetClusterOverview(clusterId);
                params.setClusterName(obClusterOverview.getName());
                params.setObClusterId(obClusterOverview.getObClusterId());
            } catch (NotFoundException notFoundException) {
                log.error("GetClusterOverview, clusterId:{}, NotFoundException {}", clusterId, notFoundException);
                String clusterName = task.getArgument().get(ContextKey.CLUSTER_NAME);
                String obClusterId = task.getArgument().get(ContextKey.OB_CLUSTER_ID);
                params.setClusterName(StringUtils.isNotEmpty(clusterName) ? clusterName : "#NOT_FOUND#");
                params.setObClusterId(
                    StringUtils.isNotEmpty(obClusterId) ? Long.parseLong(obClusterId)
                        : AlarmConstants.CLUSTER_NOT_FOUND_LABEL_ID_VALUE);
                params.setFailedReason(
                    String.format("%s, tips:%s", params.getFailedReason(), "ob cluster not found"));
            }
        }
        // A non-numeric context value makes parseLong throw before any alarm is built.
        Optional<Long> obproxyClusterId =
            Optional.ofNullable(task.getArgument().get(ContextKey.OBPROXY_CLUSTER_ID.getValue())).map(Long::parseLong);
        if (obproxyClusterId.isPresent()) {
            try {
                ObproxyClusterEntity obproxyClusterEntity = obproxyDaoManager.nullSafeGetCluster(obproxyClusterId.get());
                params.setObProxyName(obproxyClusterEntity.getName());
                params.setObproxyClusterId(obproxyClusterEntity.getId());
            } catch (UnexpectedException exception) {
                log.error("GetClusterOverview, clusterId:{}, exception {}", obproxyClusterId.get(), exception);
                String clusterName = task.getArgument().get(ContextKey.OBPROXY_CLUSTER_NAME);
                params.setObProxyName(StringUtils.isNotEmpty(clusterName) ? clusterName : "#NOT_FOUND#");
                params.setObproxyClusterId(obproxyClusterId.get());
                params.setFailedReason(
                    String.format("%s, tips:%s", params.getFailedReason(), "obproxy cluster not found"));
            }
        }
        Long tenantId = task.getTenantId();
        if (Objects.nonNull(tenantId)) {
            // Any exception from the tenant lookup is swallowed and logged at debug level; the
            // tenant is then labelled with "#NOT_FOUND#" and the not-found tenant id.
            if (scope == null || OperationScope.TENANT.equals(scope)) {
                try {
                    ObTenantEntity obTenantEntity = tenantDaoManager.nullSafeGetTenant(tenantId);
                    params.setTenantName(obTenantEntity.getName());
                    params.setObTenantId(obTenantEntity.getObTenantId());
                } catch (Exception ignore) {
                    log.debug("ignore {}", ignore.getMessage());
                    params.setTenantName("#NOT_FOUND#");
                    params.setObTenantId(AlarmConstants.TENANT_NOT_FOUND_LABEL_ID_VALUE);
                    params.setFailedReason(String.format("%s, tips:%s", params.getFailedReason(), "tenant not found"));
                }
            }
        }
        Optional<Long> logserviceClusterId =
            Optional.ofNullable(task.getArgument().get(ContextKey.LOG_SERVICE_CLUSTER_ID.getValue()))
                .map(Long::parseLong);
        // Ids of zero or less skip the lookup, yet the Optional stays present, so such a task
        // still passes the final "nothing found" check.
        if (logserviceClusterId.isPresent() && logserviceClusterId.get() > 0) {
            try {
                LogServiceClusterEntity clusterEntity = logServiceDaoManager.nullSafeGet(logserviceClusterId.get());
                params.setLogServiceClusterName(clusterEntity.getName());
                params.setLogServiceClusterId(clusterEntity.getId());
            } catch (UnexpectedException exception) {
                log.error("GetClusterOverview, clusterId:{}, exception:", logserviceClusterId.get(), exception);
                String clusterName = task.getArgument().get(ContextKey.LOG_SERVICE_CLUSTER_NAME);
                params.setLogServiceClusterName(StringUtils.isNotEmpty(clusterName) ? clusterName : "#NOT_FOUND#");
                params.setLogServiceClusterId(logserviceClusterId.get());
                params.setFailedReason(
                    String.format("%s, tips:%s", params.getFailedReason(), "logservice cluster not found"));
            }
        }
        // Copied as is, with no lookup; an empty value simply produces no logservice_zone label
        // later.
        String logserviceZoneName = task.getArgument().get(ContextKey.LOG_SERVICE_ZONE_NAME);
        params.setLogServiceZoneName(logserviceZoneName);

        /* ocs 主机任务 */
        String serviceName = task.getArgument().get(ContextKey.SERVICE_NAME);
        // The binlog branch needs both a service name and a BINLOG_CLUSTER_ID. The service name
        // then serves as the binlog cluster name.
        if (StringUtils.isNotEmpty(serviceName) &&
            null != ContextUtils.getContextLongValueDefaultNull(task.getArgument(), ContextKey.BINLOG_CLUSTER_ID)) {
            params.setBinlogClusterName(serviceName);
            params.setBinlogClusterId(task.getArgument().getLong(ContextKey.BINLOG_CLUSTER_ID));

            /* 实例任务 */
            String instanceId = task.getArgument().get(ContextKey.BINLOG_INSTANCE_NAME);
            if (StringUtils.isNotEmpty(instanceId)) {
                params.setBinlogInstanceId(instanceId);
            }
            // Unlike the earlier tenant step, this lookup is not guarded, so a failure propagates.
            // On success it overwrites any tenant and cluster fields set above with the tenant's
            // own values.
            String tenantIdStr = task.getArgument().get(ContextKey.TENANT_ID);
            if (StringUtils.isNotEmpty(tenantIdStr)) {
                ObTenantEntity obTenantEntity =
                    tenantDaoManager.nullSafeGetTenant(Long.valueOf(Long.parseLong(tenantIdStr)));
                params.setTenantName(obTenantEntity.getName());
                params.setObTenantId(obTenantEntity.getObTenantId());
                params.setClusterName(obTenantEntity.getObCluster().getName());
                params.setObClusterId(obTenantEntity.getObCluster().getObClusterId());
            }
        }
        // Without a direct host id, the id comes from HOST_IDS only when the list holds exactly
        // one entry. For example ["12"] gives 12, while two or more entries leave the host
        // unresolved.
        Long hostId = task.getHostId();
        if (Objects.isNull(hostId)) {
            Optional<List<String>> hostIds =
                Optional.ofNullable(task.getArgument().getList(ContextKey.HOST_IDS.getValue()));
            if (hostIds.isPresent() && hostIds.get().size() == 1) {
                hostId = Long.parseLong(hostIds.get().get(0));
            }
        }
        if (Objects.nonNull(hostId)) {
            // An absent host is turned into an exception so that a missing row and a failed query
            // both take the same fallback to the HOST_IP and HOST_NAME context values.
            if (scope == null || OperationScope.HOST.equals(scope)) {
                try {
                    Optional<HostEntity> host = hostRepository.findById(hostId);
                    if (host.isPresent()) {
                        params.setHostIP(host.get().getInnerIpAddress());
                        params.setHostName(host.get().getName());
                    } else {
                        throw new RuntimeException("host not found");
                    }
                } catch (Exception ignore) {
                    String svrIp = task.getArgument().get(ContextKey.HOST_IP);
                    String host = task.getArgument().get(ContextKey.HOST_NAME);
                    params.setHostIP(StringUtils.isNotEmpty(svrIp) ? svrIp : "#NOT_FOUND#");
                    params.setHostName(StringUtils.isNotEmpty(host) ? host : "#NOT_FOUND#");
                    params.setFailedReason(String.format("%s, tips:%s", params.getFailedReason(), "host not found"));
                    log.debug("ignore {}", ignore.getMessage());
                }
            }
        }

        /* 上面主机 或 集群 或 租户 都没找到，不发  */
        if (Objects.isNull(clusterId) && Objects.isNull(tenantId) && !obproxyClusterId.isPresent()
            && logserviceClusterId.isEmpty() && Objects.isNull(hostId) && Objects.isNull(serviceName)) {
            // None of the references was present, so there is nothing to label. serviceName is
            // tested only for null, so an empty service name still lets the alarm through.
            return;
        }
        infoOperationResult(params);
    }

    /**
     * Validates the operation name and outcome, and requires a failed reason when the outcome is
     * failure. It then adds each name/id label pair only when the name is non-empty, so the
     * matching id must then be non-null for toString to succeed.
     */
    public void infoOperationResult(CreateAlarmParams params) {
        Validate.notNull(params, "params is null");
        Validate.notEmpty(params.getOperationName(), "operationName is null");
        Validate.notNull(params.getSuccessful(), "successful is null");
        if (!params.getSuccessful()) {
            Validate.notEmpty(params.getFailedReason(), "failedReason is empty while failed");
        }
        OcpLabels ocpLabels = new OcpLabels();

        if (StringUtils.isNotEmpty(params.getClusterName())) {
            ocpLabels.put("ob_cluster_name", params.getClusterName());
            // infoAfterTaskTerminate always sets the cluster name and obClusterId together, which
            // keeps this toString from meeting a null id on that path.
            ocpLabels.put("ob_cluster_id", params.getObClusterId().toString());
        }
        if (StringUtils.isNotEmpty(params.getZoneName())) {
            ocpLabels.put("obzone", params.getZoneName());
        }
        ocpLabels.put("operation_name", params.getOperationName());
        if (StringUtils.isNotEmpty(params.getTenantName())) {
            ocpLabels.put("tenant_name", params.getTenantName());
            ocpLabels.put("ob_tenant_id", params.getObTenantId().toString());
        }
        if (StringUtils.isNotEmpty(params.getObProxyName())) {
            ocpLabels.put("obproxy_cluster", params.getObProxyName());
            ocpLabels.put("obproxy_cluster_id", params.getObproxyClusterId().toString());
        }
        /* Binlog Service */
        if (StringUtils.isNotEmpty(params.getBinlogClusterName())) {
            ocpLabels.put("binlog_cluster", params.getBinlogClusterName());
            ocpLabels.put("binlog_cluster_id", params.getBinlogClusterId().toString());
        }
        if (StringUtils.isNotEmpty(params.getBinlogInstanceId())) {
            ocpLabels.put("instance_id", params.getBinlogInstanceId());
        }
        /* Log Service */
        if (StringUtils.isNotEmpty(params.getLogServiceClusterName())) {
            ocpLabels.put("logservice_cluster", params.getLogServiceClusterName());
            ocpLabels.put("logservice_cluster_id", params.getLogServiceClusterId().toString());
        }
        if (StringUtils.isNotEmpty(params.getLogServiceZoneName())) {
            ocpLabels.put("logservice_zone", params.getLogServiceZoneName());
        }
        // The svr_ip label gates the host label, so a host name without an IP produces neither.
        if (StringUtils.isNotEmpty(params.getHostIP())) {
            ocpLabels.put("svr_ip", params.getHostIP());
            ocpLabels.put("host", params.getHostName());
        }
        ocpLabels.put("operation_result", params.getSuccessful() ? RESULT_SUCCESS : RESULT_FAILED);
        // Carries the failed reason even on success, where it reads "success" plus any appended
        // tips.
        ocpLabels.put("task_result", params.getFailedReason());
        // task_id is optional here, because direct callers may report an operation that has no
        // task.
        if (params.getTaskId() != null) {
            ocpLabels.put("task_id", String.valueOf(params.getTaskId()));
        }
        ocpLabels.put("operator", params.getOperator());
        // The type is resolved after all labels are built and depends only on the params, not on
        // the labels.
        createAlarm(alarmType(params), ocpLabels);
    }

    /**
     * Priority order: explicit type, binlog instance, binlog host, binlog cluster, logservice
     * host, logservice cluster, tenant, OB host, OB cluster, proxy host, proxy cluster, then plain
     * host. The first match wins, so params with tenant, cluster and host names all set give the
     * tenant type.
     */
    private String alarmType(CreateAlarmParams params) {
        if (StringUtils.isNotEmpty(params.getAlarmType())) {
            return params.getAlarmType();
        }
        if (StringUtils.isNotEmpty(params.getBinlogInstanceId())) {
            return ALARM_TYPE_BINLOG_INSTANCE_OPERATION_INFO;
        }
        // The binlog host type needs a host IP and a HOST scope; without a matching scope, binlog
        // params fall through to the later checks.
        if (StringUtils.isNotEmpty(params.getBinlogClusterName()) && StringUtils.isNotEmpty(params.getHostIP())
            && OperationScope.HOST.equals(params.getScope())) {
            return ALARM_TYPE_BINLOG_HOST_OPERATION;
        }
        if (StringUtils.isNotEmpty(params.getBinlogClusterName()) && OperationScope.CLUSTER.equals(params.getScope())) {
            return ALARM_TYPE_BINLOG_CLUSTER_OPERATION_INFO;
        }
        if (StringUtils.isNotEmpty(params.getLogServiceClusterName()) && StringUtils.isNotEmpty(params.getHostIP())
            && OperationScope.HOST.equals(params.getScope())) {
            return ALARM_TYPE_LOGSERVICE_HOST_OPERATION;
        }
        if (StringUtils.isNotEmpty(params.getLogServiceClusterName()) && OperationScope.CLUSTER.equals(params.getScope())) {
            return ALARM_TYPE_LOGSERVICE_CLUSTER_OPERATION_INFO;
        }
        // The tenant check comes before the cluster checks because tenant alarms usually also
        // carry the cluster name, for example from the binlog tenant lookup.
        if (StringUtils.isNotEmpty(params.getTenantName())) {
            return ALARM_TYPE_TENANT_OPERATION_INFO;
        }
        // Checks the host name rather than the IP. The host-not-found fallback sets the name to
        // "#NOT_FOUND#", which still counts here.
        if (StringUtils.isNotEmpty(params.getClusterName()) && StringUtils.isNotEmpty(params.getHostName())) {
            return ALARM_TYPE_OB_HOST_OPERATION;
        }
        if (StringUtils.isNotEmpty(params.getClusterName())) {
            return ALARM_TYPE_CLUSTER_OPERATION_INFO;
        }
        if (StringUtils.isNotEmpty(params.getObProxyName()) && StringUtils.isNotEmpty(params.getHostName())) {
            return ALARM_TYPE_OBPROXY_HOST_OPERATION;
        }
        if (StringUtils.isNotEmpty(params.getObProxyName())) {
            return ALARM_TYPE_OBPROXY_CLUSTER_OPERATION;
        }
        // Reached when no cluster, tenant, proxy, binlog or log service name was set, for example
        // a task with only host fields.
        return ALARM_TYPE_HOST_OPERATION;
    }

    /**
     * Requires the cluster name and id, the check item and the failed reason; the cluster status
     * is not validated and is added as given.
     */
    public void statusCheckFailed(CreateAlarmParams params) {
        Validate.notNull(params, "params is null");
        Validate.notEmpty(params.getClusterName(), "clusterName is empty");
        Validate.notNull(params.getObClusterId(), "obClusterId is null");
        Validate.notEmpty(params.getCheckItem(), "checkItem is empty");
        Validate.notEmpty(params.getFailedReason(), "failedReason is empty");
        OcpLabels ocpLabels = new OcpLabels();
        ocpLabels.put("ob_cluster_name", params.getClusterName());
        ocpLabels.put("ob_cluster_id", params.getObClusterId().toString());
        ocpLabels.put("check_item", params.getCheckItem()); // 检查项
        ocpLabels.put("failed_reason", params.getFailedReason());
        ocpLabels.put("ob_cluster_status", params.getClusterStatus());
        createAlarm(ALARM_TYPE_CLUSTER_CHECK_FAILED, ocpLabels);
    }

    /**
     * Sends nothing when the name list is null or empty; the list is joined with commas, e.g.
     * ["a","b"] becomes "a,b". params is not validated, so its obClusterId must be non-null for
     * toString.
     */
    public void sendAutoReplaceArbitrationAlarm(CreateAlarmParams params, List<String> clusterNames) {
        if (CollectionUtils.isEmpty(clusterNames)) {
            return;
        }
        OcpLabels ocpLabels = new OcpLabels();
        ocpLabels.put("ob_cluster_names", String.join(",", clusterNames));
        ocpLabels.put("task_id", String.valueOf(params.getTaskId()));
        ocpLabels.put("ob_cluster_name", params.getClusterName());
        ocpLabels.put("ob_cluster_id", params.getObClusterId().toString());
        ocpLabels.put("operator", params.getOperator());
        createAlarm(ALARM_TYPE_ARBITRATION_AUTO_REPLACE_OPERATION_INFO, ocpLabels);
    }

    /**
     * Single exit point for every alarm in this class; it logs the alarm returned by the alarm
     * service as JSON.
     */
    private void createAlarm(String alarmType, OcpLabels ocpLabels) {
        OcpAlarm alarm = new OcpAlarm().alarmType(alarmType).labels(ocpLabels);
        OcpAlarm alarmCreated = ocpAlarmService.create(alarm);
        log.info("create operation alarm, alarm={}", JsonUtils.toJson(alarmCreated));
    }
}
