/*
 * Performs a lossy failover of a standby cluster to primary, with two hidden cluster parameters
 * tuned only while the failover call runs. run parses the cluster id, opens a direct-connection
 * operator, applies the tuning values, calls dataLossFailover, and then restores the earlier
 * values. setOptimizeParameter records each parameter's earlier value in a JSON map stored in the
 * context under OB_CLUSTER_PARAMETERS_MAP_JSON. recoverOptimizeParameter reads that map back, both
 * from run and from rollback, so it restores only parameters whose set call returned.
 * waitParameterSetOk polls after every set until all returned rows report the target value.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.common.lang.pattern.Retry;
import com.veldevel.ocp.common.util.MapUtils;
import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.TaskUtils;
import com.veldevel.ocp.obsdk.connector.ConnectionMode;
import com.veldevel.ocp.obsdk.operator.ClusterOperator;
import com.veldevel.ocp.obsdk.operator.ObOperator;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.cluster.model.ObParameter;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;
import com.veldevel.ocp.service.task.util.Beans;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class FailoverToPrimaryTask implements Subtask {

    /**
     * Hidden parameter name mapped to the value applied during failover; as a HashMap its
     * iteration order is unspecified, so parameters are set in no fixed order.
     */
    private static final Map<String, String> OPTIMIZE_PARAMETERS = new HashMap<>();

    private static final String TASK_NAME = "Failover to Primary";

    /**
     * Thirty minutes expressed in seconds (1800), returned by getDefaultTimeout.
     */
    private static final int TASK_TIMEOUT_SECOND = 30 * 60;

    static {
        OPTIMIZE_PARAMETERS.put("_mini_merge_concurrency", "16");
        OPTIMIZE_PARAMETERS.put("_ob_minor_merge_schedule_interval", "3s");
    }

    @Override
    public Context run(Context context) {
        String clusterIdStr = context.get(ContextKey.CLUSTER_ID.getValue());
        // An empty or missing id is rejected here; a non-numeric id still fails in the parseLong
        // call below with NumberFormatException.
        ExceptionUtils.illegalArgs(StringUtils.isNotEmpty(clusterIdStr), ErrorCodes.COMMON_ILLEGAL_ARGUMENT,
                clusterIdStr);
        Long clusterId = Long.parseLong(clusterIdStr);
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        ObOperator obOperator = userObOperatorFactory.createObOperator(clusterId, ConnectionMode.DIRECT);
        ClusterOperator clusterOperator = obOperator.cluster();
        log.info("begin lossy failover on standby cluster:{}", clusterId);
        // Tuning is applied before the failover so the failover itself runs with the new values.
        TaskUtils.safeExecute(() -> setOptimizeParameter(obOperator.parameter(), context));
        // The restore runs in finally, so it is reached even if this call throws; the earlier
        // values are read from the context map saved by setOptimizeParameter.
        try {
            clusterOperator.dataLossFailover();
        } finally {
            TaskUtils.safeExecute(() -> recoverOptimizeParameter(obOperator.parameter(), context));
        }
        log.info("success to lossy failover on standby cluster:{}", clusterId);
        return context;
    }

    private void setOptimizeParameter(ParameterOperator operator, Context context) {
        OPTIMIZE_PARAMETERS.forEach((name, value) -> {
            log.info("begin to set failover optimize parameter {}:{}", name, value);
            List<ObParameter> clusterParameter = operator.getHiddenClusterParameter(name);
            // Every node must report one identical value, since only one original can be saved per
            // name; an empty result gives a distinct count of 0, fails the check, and so keeps
            // get(0) below from running on an empty list.
            boolean singleVal = clusterParameter.stream().map(ObParameter::getValue).distinct().count() == 1L;
            ExceptionUtils.require(singleVal, ErrorCodes.COMMON_UNEXPECTED, "value is not single in cluster", name);
            // Captured before the set call so the saved value is the one to restore.
            String currentVal = clusterParameter.get(0).getValue();
            operator.setClusterParameter(SetObParameter.builder().name(name).value(value).build());
            // Read-merge-write of the saved map keeps entries from earlier iterations; with no
            // entry yet it starts from an empty object, so after the first parameter the JSON
            // holds one name and its old value.
            String mapJson = Optional.ofNullable(context.get(ContextKey.OB_CLUSTER_PARAMETERS_MAP_JSON)).orElse("{}");
            Map<String, String> currentValMap = MapUtils.toMap(mapJson, String.class, String.class);
            currentValMap.put(name, currentVal);
            // Saved before waiting, so if the wait below fails the original value is still on
            // record for restore.
            context.put(ContextKey.OB_CLUSTER_PARAMETERS_MAP_JSON, JsonUtils.toJsonString(currentValMap));
            waitParameterSetOk(operator, name, value);
            log.info("success to set failover optimize parameter {}:{}, original value:{}", name,
                    value, currentVal);
        });
    }

    private void recoverOptimizeParameter(ParameterOperator operator, Context context) {
        String currentValMapJson = context.get(ContextKey.OB_CLUSTER_PARAMETERS_MAP_JSON);
        // Nothing saved means no parameter was changed, so there is nothing to restore.
        if (StringUtils.isNotEmpty(currentValMapJson)) {
            Map<String, String> currentValueMap = MapUtils.toMap(currentValMapJson, String.class, String.class);
            currentValueMap.forEach((name, value) -> {
                log.info("begin to recover failover optimize parameter {}:{}", name, value);
                operator.setClusterParameter(SetObParameter.builder().name(name).value(value).build());
                waitParameterSetOk(operator, name, value);
                log.info("success to recover failover optimize parameter {}:{}", name, value);
            });
        }
    }

    private void waitParameterSetOk(ParameterOperator operator, String name, String value) {
        // Reads the parameter rows repeatedly until every row equals the target value, within a
        // one-minute timeout; an empty row list satisfies allMatch and ends the wait at once.
        Retry.executeUntilWithTimeout(() -> operator.getHiddenClusterParameter(name),
                parameters -> parameters.stream().allMatch(p -> p.getValue().equals(value)),
                3, Duration.ofMinutes(1));
    }

    @Override
    public Context rollback(Context context) {
        // Rollback only restores the saved parameters; it does not undo the failover itself.
        Long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        UserObOperatorFactory userObOperatorFactory = Beans.userObOperatorFactory();
        ObOperator obOperator = userObOperatorFactory.createObOperator(clusterId, ConnectionMode.DIRECT);
        TaskUtils.safeExecute(() -> recoverOptimizeParameter(obOperator.parameter(), context));
        return context;
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public boolean prohibitRollback() {
        // The failover cannot be reverted by this task, so rollback of it is prohibited.
        return true;
    }

    @Override
    public boolean prohibitSkip() {
        return true;
    }

    @Override
    public int getDefaultTimeout() {
        return TASK_TIMEOUT_SECOND;
    }

    /**
     * Nothing is interrupted on cancel; an in-flight failover call keeps running.
     */
    @Override
    public void cancel() {
        // do nothing
    }

}
