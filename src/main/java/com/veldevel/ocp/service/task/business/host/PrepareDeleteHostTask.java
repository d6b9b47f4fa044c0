/*
 * Marks hosts as DELETING before deletion and sets them back to AVAILABLE on rollback. Both
 * methods read the ids from HOST_ID or HOST_IDS. A one-element list gets the single-host update,
 * and any other list gets the batch update.
 */
package com.veldevel.ocp.service.task.business.host;

import com.veldevel.ocp.core.constant.compute.HostStatus;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.List;

public class PrepareDeleteHostTask implements Subtask {

    @Override
    public String getName() {
        return "Prepare delete host";
    }

    @Override
    public int getDefaultTimeout() {
        return 30;
    }

    @Override
    public Context run(Context ctx) {
        List<Long> hostIdList = ContextUtils.getContextLongList(ctx, ContextKey.HOST_ID, ContextKey.HOST_IDS);
        // An empty list is not treated as a single host, so it goes to the batch call.
        if (hostIdList.size() == 1) {
            Long hostId = hostIdList.get(0);
            Beans.hostDaoManager().updateStatus(hostId, HostStatus.DELETING);
        } else {
            Beans.hostDaoManager().batchUpdateHostStatus(hostIdList, HostStatus.DELETING);
        }
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        List<Long> hostIdList = ContextUtils.getContextLongList(ctx, ContextKey.HOST_ID, ContextKey.HOST_IDS);
        if (hostIdList.size() == 1) {
            Long hostId = hostIdList.get(0);
            // Rollback always writes AVAILABLE, whatever status each host had before run.
            Beans.hostDaoManager().updateStatus(hostId, HostStatus.AVAILABLE);
        } else {
            Beans.hostDaoManager().batchUpdateHostStatus(hostIdList, HostStatus.AVAILABLE);
        }
        return ctx;
    }

    @Override
    public void cancel() {}
}
