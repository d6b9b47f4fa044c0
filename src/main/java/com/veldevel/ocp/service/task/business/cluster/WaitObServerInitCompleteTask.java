/*
 * Subtask that waits until the OBServers on the context's hosts accept a login as root with a null
 * password, using the same helper as the ocp_monitor wait; rollback only logs.
 */
package com.veldevel.ocp.service.task.business.cluster;

import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.business.cluster.helper.ObServerTaskHelper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

/**
 * Wait for observer init complete.
 */
@Slf4j
public class WaitObServerInitCompleteTask implements Subtask {

    @Override
    public String getName() {
        return "Wait observer init complete";
    }

    @Override
    public int getDefaultTimeout() {
        return 20 * 60;
    }

    @Override
    public void cancel() {
    }

    @Override
    public Context run(Context c) {
        List<Long> hostIds = ContextUtils.getContextLongList(c, ContextKey.HOST_IDS);

        // No credential lookup happens here, because root is tried with a null password.
        ObServerTaskHelper.waitAllObServerAccessible(hostIds, "root", null);
        return c;
    }

    @Override
    public Context rollback(Context c) {
        log.info("need to do nothing when rollback");
        return c;
    }

}
