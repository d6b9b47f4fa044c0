/*
 * Checks network connectivity from the context's host to the cluster's existing servers,
 * preferring the running-server address list and falling back to the list of all existing server
 * addresses. The check is skipped when both lists are empty.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.business.cluster.helper.ObServerTaskHelper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 检查新增机器与已有机器之间的网络连通性
 */
@Slf4j
public class CheckServerNetworkTask implements Subtask {
    @Override
    public Context run(Context ctx) {
        List<String> serverAddrList = ctx.getList(ContextKey.EXISTS_RUNNING_SERVER_ADDRS.getValue());
        // Falls back only when the running list is null or empty.
        if (CollectionUtils.isEmpty(serverAddrList)) {
            serverAddrList = ctx.getList(ContextKey.EXISTS_SERVER_ADDRS.getValue());
        }

        log.info("check server network begin, serverAddrList={}", serverAddrList);
        // With no addresses at all the task still succeeds and only logs begin and end.
        if (CollectionUtils.isNotEmpty(serverAddrList)) {
            Long hostId = ContextUtils.getHostId(ctx);
            ObServerTaskHelper.checkServerNetwork(hostId, serverAddrList);
        }
        log.info("check server network end");

        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        // The check changes nothing, so rollback returns the context untouched.
        return ctx;
    }

    @Override
    public void cancel() {

    }

    @Override
    public String getName() {
        return "Check ob server network";
    }

    @Override
    public int getDefaultTimeout() {
        return 600;
    }
}
