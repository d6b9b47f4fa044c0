/*
 * Subtask that advances a cursor over the server ids held in the task context. Each run picks the
 * id after the current SERVER_ID, wrapping to the start, or takes the first id when none is set.
 * It then loads that server's record and writes the id and a one-element SERVER_IPS list back into
 * the same context. Rollback only logs.
 */
package com.veldevel.ocp.service.task.business.server;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.metadb.repo.ob.repository.ObServerRepository;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Iterates over server_ids:
 * 1) moves to the server id following the current server_id (or the first one);
 * 2) puts the chosen server_id and its server ip into the context.
 */
@Slf4j
public class IterateObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Iterate Observer";
    }

    @Override
    public int getDefaultTimeout() {
        return 1800;
    }

    @Override
    public void cancel() {}

    @Override
    public Context run(Context context) {
        ObServerRepository obServerRepository = BeanUtils.getBean(ObServerRepository.class);

        List<String> serverIds = ContextUtils.getContextList(context, ContextKey.SERVER_IDS);
        String serverId = ContextUtils.getContextValue(context, ContextKey.SERVER_ID);
        if (serverId != null) {
            int idx = 0;
            // Linear scan where idx ends one past the match, so the modulo wraps: for ids [7, 8,
            // 9] and current 9, idx is 3 and 3 % 3 gives index 0, id 7. If the current id is not
            // in the list, serverId keeps its old value.
            for (String id : serverIds) {
                idx++;
                if (id.equals(serverId)) {
                    serverId = serverIds.get(idx % serverIds.size());
                    break;
                }
            }

        } else {
            // First run: with an empty SERVER_IDS list, get(0) throws IndexOutOfBoundsException.
            serverId = serverIds.get(0);
        }
        List<String> serverIps = new ArrayList<>();
        // Ids are kept as strings and parsed to the numeric key, so a non-numeric id throws
        // NumberFormatException. A missing row throws NotFoundException before the context is
        // changed.
        ObServerEntity serverEntity = obServerRepository.findById(Long.parseLong(serverId))
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND));
        serverIps.add(serverEntity.getIp());
        context.put(ContextKey.SERVER_ID.getValue(), serverId);
        context.putList(ContextKey.SERVER_IPS.getValue(), serverIps);
        return context;
    }

    @Override
    public Context rollback(Context context) {
        log.info("need to do nothing when rollback");
        return context;
    }
}
