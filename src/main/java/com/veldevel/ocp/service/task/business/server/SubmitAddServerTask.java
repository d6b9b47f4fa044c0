/*
 * Submits an add-server operation for a single host in one zone of a cluster and records the id of
 * the resulting task instance in the context. run gathers the cluster, zone, host, startup options
 * and package operating system from the context. It builds an AddServerParam, hands it to
 * ServerOperationService.addServer and stores the returned id, without waiting for that task to
 * finish. Rollback and cancel do nothing, so this step never undoes a submitted add.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.engine.model.TaskInstance;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ServerOperationService;
import com.veldevel.ocp.obops.cluster.param.AddServerParam;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class SubmitAddServerTask implements Subtask {

    @Override
    public String getName() {
        return "Submit add server task";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {
        // do nothing when cancel
    }

    @Override
    public Context run(Context context) {
        ServerOperationService serverOperationService = BeanUtils.getBean(ServerOperationService.class);

        long clusterId = ContextUtils.getContextLongValue(context, ContextKey.CLUSTER_ID);
        String zoneName = ContextUtils.getContextValue(context, ContextKey.ZONE_NAME);
        long hostId = ContextUtils.getContextLongValue(context, ContextKey.HOST_ID);
        String startupOptionString = context.get(ContextKey.STARTUP_OPTION_STRING);
        String packageOperatingSystem = context.get(ContextKey.OPERATING_SYSTEM);

        AddServerParam param = new AddServerParam();
        param.setZoneName(zoneName);
        // Only the one host from HOST_ID is added, wrapped in an immutable single-element list.
        param.setServers(Collections.singletonList(hostId));
        param.setStartupParameters(ObStartupParameters.fromContextString(startupOptionString));
        param.setPackageOperatingSystem(packageOperatingSystem);

        TaskInstance taskInstance = serverOperationService.addServer(clusterId, param);
        long taskInstanceId = taskInstance.getId();

        log.info("successfully submit add server task, dag id: {}", taskInstanceId);

        // The id is stored as a decimal string under WAIT_TASK_INSTANCE_ID, replacing any earlier
        // value; for example, 42 becomes "42".
        context.put(ContextKey.WAIT_TASK_INSTANCE_ID.getValue(), Long.toString(taskInstanceId));
        return context;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }
}
