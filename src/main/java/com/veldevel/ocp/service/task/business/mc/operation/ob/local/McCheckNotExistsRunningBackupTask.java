/*
 * Checks whether a cluster has any running backup, either data or log. It writes the answer as a
 * JSON boolean into the remote-call result key for the caller to read. The value is true only when
 * both lists of running tasks are empty.
 */
package com.veldevel.ocp.service.task.business.mc.operation.ob.local;

import com.veldevel.ocp.common.json.JsonUtils;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.obops.cluster.ClusterService;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class McCheckNotExistsRunningBackupTask implements Subtask {

    @Override
    public String getName() {
        return "Mc check not exists running backup task";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public Context run(Context ctx) {
        String clusterIdStr = ctx.get(ContextKey.CLUSTER_ID);
        // Validate.notEmpty rejects a null or empty id before parsing, so a missing key fails with
        // this message instead of failing inside Long.parseLong.
        Validate.notEmpty(clusterIdStr, "param 'obClusterId' can not be empty!");
        Long clusterId = Long.parseLong(clusterIdStr);
        log.info("[McLocalObtainRunningBackupTask] start search running backup tasks, clusterId:{}", clusterId);
        ClusterService clusterService = BeanUtils.getBean(ClusterService.class);
        boolean noRunningDataBackupTask = clusterService.listRunningDataBackupTasks(clusterId).isEmpty();
        boolean noRunningLogBackupTask = clusterService.listRunningLogBackupTasks(clusterId).isEmpty();
        // For example, one running log backup and no data backup gives false, which is serialized
        // as the JSON text false.
        ctx.put(ContextKey.MC_OPERATION_REMOTE_CALL_RESULT_JSON,
                JsonUtils.toJsonString(noRunningDataBackupTask && noRunningLogBackupTask));
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {

    }
}
