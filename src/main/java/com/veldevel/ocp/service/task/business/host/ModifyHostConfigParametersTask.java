/*
 * Applies agent configuration changes to a host. run reads a JSON list of name/value parameters
 * from OCP_AGENT_MODIFY_CONFIG_PARAMETERS and turns each entry into a ConfigItem with key set to
 * the name and value set to the value. It hands the whole list to HostAgentConfigManager in a
 * single configAgent call. rollback leaves the applied values in place.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.agent.HostAgentConfigManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ModifyHostConfigParametersTask implements Subtask {

    @Override
    public String getName() {
        return "Modify host config parameters";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context c) {
        log.info("[ModifyHostConfigParametersTask] begin");
        // The host id is taken via getHostIdFromAllHostIds, not getHostId.
        long hostId = ContextUtils.getHostIdFromAllHostIds(c);
        String configParametersStr = c.get(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS);
        List<UpdateConfigParameterParam> updateConfigParams =
                JsonUtils.fromJsonList(configParametersStr, UpdateConfigParameterParam.class);
        HostAgentConfigManager hostAgentConfigManager = Beans.hostAgentConfigManager();
        // Items keep the order of the JSON list. An empty list still leads to one configAgent
        // call, with no items.
        hostAgentConfigManager.configAgent(hostId, updateConfigParams.stream().map(s -> ConfigItem.builder()
                .key(s.getName()).value(s.getValue()).build()).collect(Collectors.toList()));
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
