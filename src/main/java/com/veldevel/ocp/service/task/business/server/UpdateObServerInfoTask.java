/*
 * Refreshes the stored install path, run path and run user of one observer from the process
 * actually running on its host. run resolves the server id and loads the server record. It then
 * asks ClusterHostOperationService for the process info at the record's host and SQL port, copies
 * the three fields onto the record and saves it. Rollback and cancel leave everything as it is.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.executor.model.ob.ObProcessInfoResult;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.obops.cluster.ClusterHostOperationService;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Validate;

@Slf4j
public class UpdateObServerInfoTask implements Subtask {

    @Override
    public String getName() {
        return "Update server process info";
    }

    @Override
    public int getDefaultTimeout() {
        return 5000;
    }

    @Override
    public Context run(Context c) {
        String serverIdStr = c.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(serverIdStr, "serverId is null");

        Long serverId = Long.valueOf(serverIdStr);
        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);

        // The host id and SQL port identify the process to query. A record lacking either fails
        // here with a NullPointerException carrying the given message, before any host call is
        // made.
        Validate.notNull(serverEntity.getHostId(), "missing hostId");
        Validate.notNull(serverEntity.getSqlPort(), "missing sqlPort");

        ClusterHostOperationService clusterHostOperationService = BeanUtils.getBean(ClusterHostOperationService.class);
        ObProcessInfoResult obProcessInfo = clusterHostOperationService.getObProcessInfo(serverEntity.getHostId(),
                serverEntity.getSqlPort());
        serverEntity.setInstallPath(obProcessInfo.getInstallPath());
        serverEntity.setRunPath(obProcessInfo.getRunPath());
        serverEntity.setRunUser(obProcessInfo.getRunUser());
        clusterDaoManager.save(serverEntity);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        return c;
    }

    @Override
    public void cancel() {
    }
}
