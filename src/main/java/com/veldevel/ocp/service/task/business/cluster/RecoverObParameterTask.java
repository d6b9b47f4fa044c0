/*
 * Reads the tenant-to-value JSON map that RecordObParameterTask stored under the cluster's key,
 * then sets each value back as the compatible parameter of its tenant through a parameter operator
 * for that cluster. The cluster comes from this copy's element of CLUSTER_IDS, so the key is found
 * only if it matches the cluster the recording copy used. Rollback does nothing, so values already
 * set stay set.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.alibaba.fastjson.TypeReference;
import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obsdk.operator.ParameterOperator;
import com.veldevel.ocp.obsdk.operator.parameter.model.SetObParameter;
import com.veldevel.ocp.service.ob.obsdk.factory.UserObOperatorFactory;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

/**
 * Sets the tenant parameter values that {@link RecordObParameterTask} recorded for the cluster
 * back on its tenants. Nothing recorded, nothing to do.
 */
@Slf4j
public class RecoverObParameterTask implements Subtask {

    @Override
    public String getName() {
        return "Recover OB parameters";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {
    }

    /**
     * The cluster of this copy of the node, which runs once per entry of CLUSTER_IDS.
     */
    public Long getClusterId(Context c) {
        return ContextUtils.getContextParallelLongValue(c, ContextKey.CLUSTER_IDS);
    }

    @Override
    public Context run(Context c) {
        Long clusterId = getClusterId(c);
        // Built with the recorder's own key function, so both tasks stay in step if the key format
        // changes.
        String recorded = c.get(RecordObParameterTask.parametersKey(clusterId));
        // isBlank treats a missing key (null), an empty string and a whitespace-only value alike,
        // and each leads to an early return with no operator created.
        if (StringUtils.isBlank(recorded)) {
            log.info("no parameter recorded for cluster {}", clusterId);
            return c;
        }
        Map<String, String> values = JsonUtils.fromJsonToType(recorded,
                new TypeReference<Map<String, String>>() {}.getType());
        ParameterOperator operator = BeanUtils.getBean(UserObOperatorFactory.class).createParameterOperator(clusterId);
        // One set call per tenant, in the map's order; a call that throws ends the forEach, and
        // the tenants before it are already reset.
        values.forEach((tenant, value) -> operator.setTenantParameter(SetObParameter.builder()
                .name(RecordObParameterTask.COMPATIBLE_PARAMETER).tenant(tenant).value(value).build()));
        log.info("recover parameter {} of cluster {}: {}", RecordObParameterTask.COMPATIBLE_PARAMETER, clusterId,
                values);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }
}
