/*
 * Pushes agent configuration items to the hosts of all servers in a cluster. It reads CLUSTER_ID,
 * lists the cluster's servers, and parses the JSON list in OCP_AGENT_MODIFY_CONFIG_PARAMETERS into
 * name/value parameters. Each parameter becomes a ConfigItem with the name as key, and the whole
 * item list is sent to configAgent for each server's host. rollback only logs, so applied settings
 * are not reverted.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.compute.agent.HostAgentConfigManager;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.executor.model.agent.ConfigItem;
import com.veldevel.ocp.obops.cluster.ClusterService;
import com.veldevel.ocp.obops.common.model.Server;
import com.veldevel.ocp.service.parameter.model.UpdateConfigParameterParam;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class ModifyObClusterConfigParametersTask implements Subtask {

    @Override
    public String getName() {
        return "Modify obCluster config parameters";
    }

    @Override
    public int getDefaultTimeout() {
        return 3600;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        log.info("[ModifyObClusterConfigParametersTask] begin");
        Long clusterId = ContextUtils.getContextLongValue(c, ContextKey.CLUSTER_ID);
        // Rejects negative ids. Because clusterId is a boxed Long, a null value throws
        // NullPointerException when it is unboxed for the comparison.
        Validate.isTrue(clusterId >= 0);
        ClusterService clusterService = Beans.clusterService();
        List<Server> servers = clusterService.listServer(clusterId, null);

        // The raw string is read straight from the context and parsed as a JSON array of
        // UpdateConfigParameterParam.
        String configParametersStr = c.get(ContextKey.OCP_AGENT_MODIFY_CONFIG_PARAMETERS);
        List<UpdateConfigParameterParam> updateConfigParams =
                JsonUtils.fromJsonList(configParametersStr, UpdateConfigParameterParam.class);

        HostAgentConfigManager hostAgentConfigManager = Beans.hostAgentConfigManager();
        // The item list is rebuilt for every server, and configAgent is called once per server.
        // For example, two servers on host 7 cause two identical calls for host 7.
        servers.stream().forEach(server -> hostAgentConfigManager.configAgent(server.getHostId(),
                updateConfigParams.stream().map(s -> ConfigItem.builder().key(s.getName())
                                .value(s.getValue())
                                .build())
                        .collect(Collectors.toList())));
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

}
