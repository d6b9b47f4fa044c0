/*
 * Writes a target status onto one observer's stored record. run resolves the server id, reads
 * TARGET_SERVER_STATUS, loads the record, converts the status text through
 * ObServerStatus.fromValue and saves the record. Rollback only logs.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.constant.ob.cluster.ObServerStatus;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

@Slf4j
public class UpdateObServerStatusTask implements Subtask {

    @Override
    public String getName() {
        return "Update observer status";
    }

    @Override
    public int getDefaultTimeout() {
        return 300;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context context) {
        String serverIdStr = context.get(ContextKey.SERVER_ID.getValue(), ContextKey.SERVER_IDS.getValue());
        Validate.notNull(serverIdStr, "serverId is null");
        // Long.valueOf throws NumberFormatException when the looked-up value is not a single
        // number, which fails the step before any record is read.
        Long serverId = Long.valueOf(serverIdStr);

        String status = ContextUtils.getContextValue(context, ContextKey.TARGET_SERVER_STATUS);
        log.info("begin to update server status, targetServerStatus={}", status);

        ClusterDaoManager clusterDaoManager = BeanUtils.getBean(ClusterDaoManager.class);
        ObServerEntity serverEntity = clusterDaoManager.nullSafeGetServer(serverId);

        // A blank or missing target status leaves the current status untouched. The record is
        // still saved below, so the step succeeds without changing the status.
        if (StringUtils.isNotBlank(status)) {
            serverEntity.setStatus(ObServerStatus.fromValue(status));
        }
        clusterDaoManager.save(serverEntity);
        log.info("update server status task finished");
        return context;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

}
